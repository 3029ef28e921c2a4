/*
 * Runs submitted jobs on the shared ThreadPool, with no more than maxConcurrentJobs running at
 * once. Waiting jobs sit in a priority-ordered JobQueue. A waiting job starts only if the
 * JobCompatibility check accepts it against every running job. Both the running set and the
 * waiting queue are touched only under _lockObject. checkJobs runs after each submit and again
 * after each job finishes, so freed slots are refilled without polling.
 */
package im.common.jobs;

import im.common.Ensure;
import im.common.Predicate;
import im.common.Result;
import im.common.ThreadPool;
import im.common.Threads;
import im.common.logs.Log;
import im.common.testing.TestBase;
import im.common.time.TimeSpan;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class JobManager<T extends Job>
{
	public static class Tests extends TestBase
	{
		private class TestJob implements Job
		{
			private final String _id;
			public TestJob(String id)
			{
				_id = id;
			}
			public String id()
			{
				return _id;
			}
			public int priority()
			{
				return 5;
			}
			public void run()
			{
				Log.info(this + " started on thread " + Thread.currentThread().getId());
				Threads.sleep(2000);
				Log.info(this + " completed on thread " + Thread.currentThread().getId());
			}
			public String toString()
			{
				return "TestJob " + _id;
			}
		}
		@Test
		public void testStuff()
		{
			// With two slots and five two-second jobs, they run roughly in pairs.
			// shutdownWhenAllDone returns once the queue has drained and the pool has terminated.
			JobManager<TestJob> manager = JobManager.start(2);
			manager.submit(new TestJob("1"));
			manager.submit(new TestJob("2"));
			manager.submit(new TestJob("3"));
			manager.submit(new TestJob("4"));
			manager.submit(new TestJob("5"));
			manager.shutdownWhenAllDone();
		}
	}

	public static <T extends Job> JobManager<T> start(int maxConcurrentJobs)
	{
		// Uses a compatibility rule that accepts every pair, so only the slot limit decides when a
		// job starts.
		return start(maxConcurrentJobs, new JobCompatibility<T>()
		{
			public boolean isCompatible(T jobNew, T jobRunning)
			{
				return true;
			}
		});
	}

	public static <T extends Job> JobManager<T> start(int maxConcurrentJobs, JobCompatibility<T> compatibility)
	{
		return new JobManager<T>(maxConcurrentJobs, compatibility);
	}

	private final Predicate<T> _compatibility;
	private final Object _lockObject = new Object();
	private final int _maxConcurrentJobs;
	private final Set<T> _running = new HashSet<T>();
	private final JobQueue<T> _waiting = JobQueue.create();

	private JobManager(int maxConcurrentJobs, final JobCompatibility<T> compatibility)
	{
		_maxConcurrentJobs = maxConcurrentJobs;
		// Iterates _running, so it must only be evaluated while _lockObject is held, as it is
		// inside checkJobs.
		_compatibility = new Predicate<T>()
		{
			public boolean apply(T jobNew)
			{
				for (T jobRunning : _running)
					if (!compatibility.isCompatible(jobNew, Ensure.notNull(jobRunning)))
						return false;
				return true;
			}
		};
	}

	public Result cancelWaiting(T job)
	{
		Log.info("JobManager: cancelWaiting");
		synchronized (_lockObject)
		{
			// Fails whenever the job isn't in the waiting queue, whether it is running, already
			// finished or was never submitted.
			if (_waiting.remove(job))
				return Result.success();
			return Result.failure("The job has already started");
		}
	}

	private void checkJobs()
	{
		Log.info("Checking for new jobs");
		// Starts as many jobs as free slots and compatible waiting jobs allow. It returns when the
		// slots are full or no waiting job passes the compatibility check.
		while (true)
		{
			synchronized (_lockObject)
			{
				if (_running.size() >= _maxConcurrentJobs) return;
				final T job = _waiting.pull(_compatibility);
				if (job == null) return;
				Log.info("Starting job " + job);
				// The job is added to _running before it is handed to the pool, so the next pass
				// through the loop counts it against the limit.
				_running.add(job);
				ThreadPool.run(new Runnable()
				{
					public void run()
					{
						try
						{
							job.run();
						}
						finally
						{
							Log.info("Finished job " + job);
							synchronized (_lockObject)
							{
								_running.remove(job);
							}
							checkJobs();
						}
					}
				});
			}
		}
	}

	public void shutdown()
	{
		ThreadPool.shutdown();
		// ThreadPool is used through static calls, so shutting it down affects everything the pool
		// runs, not only this manager's jobs.
		if (ThreadPool.awaitTermination(TimeSpan.fromMinutes(10)))
			Log.info("All jobs completed");
		else Log.info("Jobs still running after 10 minutes");
		Log.info("Shutting down");
	}

	public void shutdownWhenAllDone()
	{
		Log.info("Shutting down after all jobs are completed");
		while (true)
		{
			synchronized (_lockObject)
			{
				// Only the waiting queue is checked here. Jobs that are still running are waited
				// on afterwards by shutdown's awaitTermination.
				if (_waiting.isEmpty())
					break;
			}
			Threads.sleep(1000);
		}
		Log.info("Waiting queue is empty");
		shutdown();
	}

	public void submit(T job)
	{
		Log.info("JobManager: submit job " + job + " from thread " + Thread.currentThread().getId());
		synchronized (_lockObject)
		{
			_waiting.add(job);
		}
		checkJobs();
	}
}
