/*
 * Starts the build server from command-line options. execute validates the options into a
 * CyclesConfiguration, archives old jobs and opens the project and job lists on one shared
 * GlobalTime. It then builds the controller and job starter, restarts unfinished jobs, starts a
 * 30-second repository poll and serves the web UI until the controller finishes. Shutdown closes
 * the server and then the starter. initializeLog derives the log directory from the same data and
 * log options, separately from execute.
 */
package im.apps.cycles;

import im.apps.cycles.business.CyclesConfiguration;
import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.business.JobArchiver;
import im.apps.cycles.business.JobStarter;
import im.apps.cycles.business.ProjectWatcher;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.ui.CyclesServer;
import im.common.Ensure;
import im.common.Habitat;
import im.common.Result;
import im.common.ValueResult;
import im.common.applications.Application;
import im.common.applications.Optional;
import im.common.io.Filename;
import im.common.logs.Log;
import im.common.time.TimeSpan;

import javax.annotation.Nullable;

public class Cycles extends Application
{
	/**
	 * Each flag's raw value lands in its field; execute passes all of them as they stand to
	 * CyclesConfiguration.create, and initializeLog also reads the data and log ones.
	 */
	@Optional(flag = "projectdir", description = "the directory where project files are written ", defaultValue = "")
	@Nullable public String configProjectDirectory;

	@Optional(flag = "jobsdir", description = "the directory where jobs are stored", defaultValue = "")
	@Nullable public String configJobsDirectory;

	@Optional(flag = "jobslogdir", description = "the directory where job logs are stored", defaultValue = "")
	@Nullable public String configJobLogsDirectory;

	@Optional(flag = "logdir", description = "the directory where program logs are written ", defaultValue = "")
	@Nullable public String configLogDirectory;

	@Optional(flag = "archivedir", description = "the archive directory", defaultValue = "")
	@Nullable public String configArchiveDirectory;

	@Optional(flag = "localDir", description = "the root for local git repositories", defaultValue = "")
	@Nullable public String configLocalDirectory;

	@Optional(flag = "data", description = "where all output files should be stored", defaultValue = "data")
	@Nullable public String configDataDirectory;

	/**
	 * The server is started on configuration.port rather than this field, so the default 0 reaches
	 * it only through CyclesConfiguration.create.
	 */
	@Optional(flag = "port", description = "the port to listen on", defaultValue = "0")
	public int configPort;

	@Optional(flag = "name", description = "the instance name", defaultValue = "")
	public @Nullable String configServerName;

	@Optional(flag = "publicLogHost", description = "the external host and domain name for log URLs. can include a :port number", defaultValue = "")
	public @Nullable String configPublicLogHost;

	//--------------------------------------------------------------------------

	public static void main(String[] args)
	{
		// Hands a fresh instance and the non-null arguments to Application.start.
		start(
			new Cycles(),
			Ensure.notNull(args)
		);
	}

	//--------------------------------------------------------------------------

	@Override
	public Result execute()
	{
		// All options are validated in one call before any file, thread or socket work begins.
		ValueResult<CyclesConfiguration> configResult = CyclesConfiguration.create(
			configDataDirectory,
			configLogDirectory,
			configJobsDirectory,
			configJobLogsDirectory,
			configLocalDirectory,
			configProjectDirectory,
			configArchiveDirectory,
			configPort,
			configServerName,
			configPublicLogHost
		);

		// Returning the failed result makes it this method's outcome, so nothing below runs on a
		// bad configuration.
		if (configResult.failed()) return configResult;
		CyclesConfiguration configuration = Ensure.notNull( configResult.value() );

		//--

		Log.info("host and domain name is " + Habitat.fullDomainName());

		//--

		JobArchiver.runUsing(configuration.jobsDir, configuration.archiveDir);

		// The same GlobalTime instance goes to the project list, the job list and the controller.
		GlobalTime time = GlobalTime.create();

		// Both lists must exist before JobStarter.createWith, which subscribes to the project
		// list's dirty notifications and records jobs in the job list.
		ProjectList projects = ProjectList.open(time, configuration.projectsDir, configuration.projectStatusDir);
		JobsList jobs = JobsList.open(time, configuration.jobsDir);

		CyclesController controller = CyclesController.create(time, configuration);
		JobStarter starter = JobStarter.createWith(configuration, controller, projects, jobs);

		// Needs the starter, so it comes after createWith, and it runs before polling or the web
		// server begins.
		jobs.restartAnythingThatWasInProgress(starter);

		//--

		ProjectWatcher.watch(
			controller,
			projects,
			TimeSpan.fromSeconds(30)
		);

		// try-with-resources closes the server whether waitForFinish returns or throws.
		try (CyclesServer server = CyclesServer.start(
			configuration.port,
			configuration.name,
			controller,
			projects,
			jobs
		))
		{
			// Blocks this thread until the controller reports it has finished.
			controller.waitForFinish();
		}

		// Reached only when the server block completes normally; it disposes the dirty-project
		// subscription and shuts down the job manager.
		starter.close();

		return Result.success();
	}

	//--------------------------------------------------------------------------

	@Override
	protected void initializeLog()
	{
		// Recomputed from the raw options because logging is set up apart from execute, before a
		// configuration object exists here.
		Filename directory = CyclesConfiguration.calculateLogDirectory(configDataDirectory, configLogDirectory);

		Log.toDirectory(directory);
		// A second log named "rest" is written into the same directory.
		Log.toDirectory("rest", directory);
	}

	//--------------------------------------------------------------------------
}
