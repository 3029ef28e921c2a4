/*
 * Checks that a job that throws does not keep later jobs from running.
 */
package im.common.jobs;

import im.common.testing.TestBase;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class JobManagerTests extends TestBase
{
	private static Job job(final String id, final Runnable work)
	{
		return new Job()
		{
			public String id()
			{
				return id;
			}
			public int priority()
			{
				return 1;
			}
			public void run()
			{
				work.run();
			}
		};
	}

	@Test(timeout = 20000)
	public void testAJobThatThrowsFreesItsPlace()
	{
		final AtomicBoolean ran = new AtomicBoolean();
		// The second job can run only after the throwing job gives up its place.
		JobManager<Job> manager = JobManager.start(1);
		manager.submit(job("throws", new Runnable()
		{
			public void run()
			{
				throw new IllegalStateException("job failed");
			}
		}));
		manager.submit(job("next", new Runnable()
		{
			public void run()
			{
				ran.set(true);
			}
		}));
		// The assert after this relies on this call returning only once the second job has run.
		manager.shutdownWhenAllDone();
		assertTrue(ran.get());
	}
}
