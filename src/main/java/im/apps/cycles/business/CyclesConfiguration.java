/*
 * Builds the configuration of a Cycles server from optional start-up values and creates each
 * folder it names before returning. The public create reports any ProgramError as a failed
 * ValueResult. The test form turns such a failure back into a thrown ProgramError.
 */
package im.apps.cycles.business;

import im.common.Ensure;
import im.common.Habitat;
import im.common.ProgramError;
import im.common.Result;
import im.common.StringEx;
import im.common.ValueResult;
import im.common.io.Filename;

import javax.annotation.Nullable;

/** Where Cycles keeps its files, and how it shows itself. Each directory not given is a folder under the data directory. */
public class CyclesConfiguration
{
	public final Filename jobsDir;
	public final Filename jobLogsDir;
	public final Filename localDir;
	public final Filename projectsDir;
	/**
	 * Unlike the other folders, this one takes no argument: it is always the status folder under
	 * the data directory.
	 */
	public final Filename projectStatusDir;
	public final Filename archiveDir;
	public final int port;
	public final String name;
	public final String publicLogHost;

	//--------------------------------------------------------------------------

	public static Filename calculateLogDirectory(@Nullable String data, @Nullable String logDir)
	{
		// The log folder is only created here, not kept in a field, so it is found again by
		// calling this with the same two values.
		return Filename.ifBlank(logDir, dataDirectory(data).slash("logs"));
	}

	private static Filename dataDirectory(@Nullable String data)
	{
		// A null or empty data value falls back to the relative path "data", so create(null, ...)
		// puts every default folder under data.
		return Filename.from(StringEx.deNullOrEmpty(data, "data"));
	}

	public static ValueResult<CyclesConfiguration> create(
		@Nullable String data,
		@Nullable String logDir,
		@Nullable String jobsDir,
		@Nullable String jobLogsDir,
		@Nullable String localDir,
		@Nullable String projectDir,
		@Nullable String archiveDir,
		int              port,
		@Nullable String name,
		@Nullable String publicLogHost
	)
	{
		try
		{
			Filename dataDir = dataDirectory(data).ensureDirectory();
			// Made before the new configuration is built, so a folder that cannot be made fails
			// creation before any field is set.
			calculateLogDirectory(data, logDir).ensureDirectory();

			return Result.success(new CyclesConfiguration(
				Filename.ifBlank(jobsDir,    dataDir.slash("jobs")).ensureDirectory(),
				Filename.ifBlank(jobLogsDir, dataDir.slash("joblogs")).ensureDirectory(),
				Filename.ifBlank(localDir,   dataDir.slash("local")).ensureDirectory(),
				Filename.ifBlank(projectDir, dataDir.slash("projects")).ensureDirectory(),
				dataDir.slash("status").ensureDirectory(),
				Filename.ifBlank(archiveDir, dataDir.slash("archive")).ensureDirectory(),
				port,
				StringEx.deNullOrEmpty(name, Habitat.fullDomainName()),
				StringEx.deNullOrEmpty(publicLogHost, Habitat.fullDomainName() + ":" + port)
			));
		}
		catch (ProgramError theError)
		{
			// A ProgramError without a message reports its toString instead, so the failure text
			// is never null.
			return Result.failure(StringEx.denull(theError.getMessage(), theError.toString()));
		}
	}

	/** All in one directory, for tests. */
	public static CyclesConfiguration create(Filename directory, String name)
	{
		// Passes the directory as the data folder and nothing else, so every folder lands beneath
		// it, and port 0 gives a publicLogHost ending in ":0".
		ValueResult<CyclesConfiguration> result = create(directory.value(), null, null, null, null, null, null, 0, name, null);
		if (result.failed())
			throw ProgramError.withMessage(result.errorMessage());
		return Ensure.notNull(result.value());
	}

	//--------------------------------------------------------------------------

	private CyclesConfiguration(
		Filename jobsDir,
		Filename jobLogsDir,
		Filename localDir,
		Filename projectsDir,
		Filename projectStatusDir,
		Filename archiveDir,
		int      port,
		String   name,
		String   publicLogHost
	)
	{
		this.jobsDir          = jobsDir;
		this.jobLogsDir       = jobLogsDir;
		this.localDir         = localDir;
		this.projectsDir      = projectsDir;
		this.projectStatusDir = projectStatusDir;
		this.archiveDir       = archiveDir;
		this.port             = port;
		this.name             = name;
		this.publicLogHost    = publicLogHost;
	}
}
