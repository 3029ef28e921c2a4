/*
 * Holds one configuration, one GlobalTime and the repositories under the configuration's local
 * folder, and coordinates shutdown. stop raises a volatile flag for polling loops and sets a
 * WaitFlag that releases waitForFinish.
 */
package im.apps.cycles.business;

import im.common.testing.TemporaryDirectory;
import im.common.threading.WaitFlag;

/** What the parts of a running Cycles share: its configuration, its clock, its repositories, and whether it has been told to stop. */
public class CyclesController
{
	public static class Testing
	{
		public static CyclesController create()
		{
			// Each call makes a new temporary directory, so test controllers share no files.
			return CyclesController.create(GlobalTime.create(), CyclesConfiguration.create(TemporaryDirectory.create().path(), "testing"));
		}
	}

	public static CyclesController create(GlobalTime time, CyclesConfiguration configuration)
	{
		return new CyclesController(time, configuration);
	}

	public final CyclesConfiguration configuration;

	private final Repositories _repositories;
	private final WaitFlag _stopped = WaitFlag.create();
	/**
	 * Volatile so that a thread polling isNotStopped sees a stop made on another thread without
	 * locking.
	 */
	private volatile boolean _isStopped;
	private final GlobalTime _time;

	//--------------------------------------------------------------------------

	private CyclesController(GlobalTime time, CyclesConfiguration configuration)
	{
		this.configuration = configuration;
		_time = time;
		_repositories = Repositories.create(configuration.localDir);
	}

	//--------------------------------------------------------------------------

	public boolean isNotStopped()
	{
		return !_isStopped;
	}

	public Repositories repositories()
	{
		return _repositories;
	}

	public void stop()
	{
		// The flag is set before the WaitFlag, so a thread released from waitForFinish already
		// sees isNotStopped as false.
		_isStopped = true;
		_stopped.set();
	}

	public GlobalTime time()
	{
		return _time;
	}

	/** Blocks until stop() is called. */
	public void waitForFinish()
	{
		_stopped.waitForever();
	}
}
