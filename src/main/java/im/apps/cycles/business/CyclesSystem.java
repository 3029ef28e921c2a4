/*
 * Runs a complete server in-process around a given controller and lists, which tests reach through
 * the nested Testing factory. The constructor starts the web server, then the project watcher with
 * a caller-chosen polling delay, then the job starter. close stops them in reverse order. run
 * blocks, checking the controller about once a second, until it stops or a time limit passes. url
 * resolves paths against the running web server.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.testing.CyclesTestSystem;
import im.apps.cycles.ui.CyclesServer;
import im.common.Disposable;
import im.common.Ensure;
import im.common.Threads;
import im.common.threading.TimeOut;
import im.common.time.TimeSpan;

import java.net.URL;

public class CyclesSystem implements Disposable
{
	public static class Testing
	{
		public static CyclesTestSystem create()
		{
			return Ensure.notNull( CyclesTestSystem.Testing.create() );
		}

		public static CyclesTestSystem createIn(String directory)
		{
			return Ensure.notNull( CyclesTestSystem.Testing.createIn(directory) );
		}
	}

	private final Object _lockObject = new Object();

	protected final ProjectWatcher _projectWatcher;

	private final JobStarter _starter;

	private final CyclesController _controller;
	private final JobsList _jobs;

	private final CyclesServer _webServer;

	//--------------------------------------------------------------------------

	protected CyclesSystem(
		int            port,
		String         name,
		CyclesController controller,
		ProjectList    projects,
		JobsList       jobs,
		TimeSpan       pollingDelay
	)
	{
		_controller = controller;
		_jobs       = jobs;

		// Unlike Cycles.execute, construction does not restart jobs left in progress; tests that
		// need that must call the job list themselves.
		_webServer = CyclesServer.start(port, name, controller, projects, jobs);

		_projectWatcher = ProjectWatcher.watch(controller, projects, pollingDelay);

		_starter = JobStarter.createWith(controller.configuration, controller, projects, jobs);
	}

	@Override
	public void close()
	{
		// The watcher stops first so no new poll marks projects dirty while the starter and server
		// are closing.
		_projectWatcher.stop();
		_starter.close();
		_webServer.close();
	}

	//--------------------------------------------------------------------------

	public JobsList jobs() { return _jobs; }

	//--------------------------------------------------------------------------

	public void run()
	{
		// TimeSpan.forever means only the controller stopping ends the wait.
		run(TimeSpan.forever);
	}

	public void run(TimeSpan maxTime)
	{
		// The TimeOut is checked once per loop, so an expired limit is noticed up to one second
		// late, and a stopped controller is noticed within about a second.
		TimeOut timeout = TimeOut.lasting(maxTime, "running too long");

		while ( _controller.isNotStopped() )
		{
			timeout.check();
			Threads.sleep(1000L);
		}
	}

	//--------------------------------------------------------------------------

	public final URL url(String path)
	{
		return _webServer.url(path);
	}

	//--------------------------------------------------------------------------
}
