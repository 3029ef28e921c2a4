/*
 * Checks JobArchiver.runUsing on a jobs folder of 105 jobs where one was never finished: the
 * newest hundred and the unfinished one stay, the rest move to the archive folder, and numbering
 * carries on afterwards.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.common.io.Filename;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import org.junit.Test;

public class JobArchiverTests extends TestBase
{
	@Test
	public void testKeepsTheNewestHundredAndUnfinishedJobs()
	{
		try (TemporaryDirectory temp = TemporaryDirectory.create())
		{
			Filename jobsDir = temp.path().slash("jobs");
			Filename archiveDir = temp.path().slash("archive");
			JobsList jobs = JobsList.open(GlobalTime.create(), jobsDir);
			// This job is added but never started, so it is the unfinished one with id 1; the 104
			// helper jobs take ids 2 to 105.
			jobs.add("still waiting", "1");
			for (int i = 0; i < 104; i++)
				JobsList.Testing.addJobTo(jobs);

			JobArchiver.runUsing(jobsDir, archiveDir);

			// jobs 6 to 105 are the newest hundred; job 1 is unfinished; 2 to 5 are archived
			assertEquals(101, jobsDir.filesWithExtension("jobs").toList().size());
			assertTrue(jobsDir.slash("1.jobs").isFile());
			assertTrue(jobsDir.slash("6.jobs").isFile());
			assertEquals(4, archiveDir.filesWithExtension("jobs").toList().size());
			assertTrue(archiveDir.slash("5.jobs").isFile());

			// A fresh JobsList over the same folder hands out 106, one past the highest id kept,
			// 105.
			assertEquals(106, JobsList.open(GlobalTime.create(), jobsDir).add("next", "1").id);
		}
	}
}
