package im.common.rx;

import im.common.ThreadPool;
import im.common.functions.Actions.Action;

/** Decides on which thread an action runs. */
public abstract class Scheduler
{
	/** Runs the action at once on the calling thread. */
	public static final Scheduler immediate = new Scheduler(true)
	{
		@Override
		public void schedule(Action action)
		{
			action.run();
		}
	};

	/** Runs each action on a thread of its own. */
	public static final Scheduler newThread = new Scheduler(false)
	{
		@Override
		public void schedule(final Action action)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					action.run();
				}
			}).start();
		}
	};

	/** Runs the action on the shared thread pool. */
	public static final Scheduler threadPool = new Scheduler(false)
	{
		@Override
		public void schedule(final Action action)
		{
			ThreadPool.run(new Runnable()
			{
				@Override
				public void run()
				{
					action.run();
				}
			});
		}
	};

	public final boolean isImmediate;

	private Scheduler(boolean isImmediate)
	{
		this.isImmediate = isImmediate;
	}

	public abstract void schedule(Action action);
}
