/*
 * Lists the .jobs files and orders them by the number in each file name, highest first. It skips
 * the first hundred and moves each remaining finished job into the archive folder.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.common.ProgramError;
import im.common.io.Filename;
import im.common.json.Json;
import im.common.logs.Log;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** At start-up, keeps the newest jobs in the jobs folder and moves the files of older finished jobs to the archive. */
public class JobArchiver
{
	private static final int _jobsKept = 100;

	public static void runUsing(Filename jobsDir, Filename archiveDir)
	{
		List<Filename> files = jobsDir.ensureDirectory().filesWithExtension("jobs").toList();

		Collections.sort(files, new Comparator<Filename>()
		{
			@Override
			public int compare(Filename a, Filename b)
			{
				// The arguments are reversed for descending order, and the ids compare as numbers,
				// so 100 comes before 12, which text order would not give.
				return Integer.compare(jobId(b), jobId(a));
			}
		});

		// With fewer than 100 files the sublist runs from size to size and is empty.
		for (Filename file : files.subList(Math.min(_jobsKept, files.size()), files.size()))
		{
			// A job whose entry has no finished value stays in place, however old it is.
			if (Json.decode(file.read(), JobsList.Entry.class).finished == null)
				continue;

			Log.info("Archiving job " + file);
			try
			{
				Files.move(file.asFile().toPath(), archiveDir.ensureDirectory().slash(file.filename()).asFile().toPath());
			}
			catch (IOException theException)
			{
				throw ProgramError.insteadOf(theException);
			}
		}
	}

	private static int jobId(Filename file)
	{
		// A file name that is not a whole number makes the sort throw NumberFormatException.
		return Integer.parseInt(Filename.fileToNameWithoutExtensionFunc.apply(file));
	}
}
