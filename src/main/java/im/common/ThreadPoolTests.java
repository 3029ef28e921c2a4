/*
 * Checks ThreadPool tokens. Rescheduling a waiting task to now gives a new token and spends the
 * old one, and once the task is running no token can move it.
 */
package im.common;

import im.common.testing.TestBase;
import im.common.threading.WaitFlag;
import im.common.time.TimeSpan;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ThreadPoolTests extends TestBase
{
	@Test
	public void testATaskMovesUntilItStartsAndRunsOnce()
	{
		final AtomicInteger runs = new AtomicInteger();
		final WaitFlag started = WaitFlag.create();
		final WaitFlag release = WaitFlag.create();
		ThreadPool.Token waiting = ThreadPool.run(new Runnable()
		{
			@Override
			public void run()
			{
				runs.incrementAndGet();
				started.set();
				release.waitFor();
			}
		}, TimeSpan.fromMinutes(10));

		// The task was due in ten minutes; moving it to zero starts it now and returns a new
		// token.
		ValueResult<ThreadPool.Token> moved = waiting.reschedule(TimeSpan.zero);
		assertTrue(moved.wasSuccessful());
		// The old token was spent by the move, so a second reschedule fails.
		assertTrue(waiting.reschedule(TimeSpan.zero).failed());

		started.waitFor();
		// The task has started, so even the new token can no longer move it; the empty token fails
		// too.
		assertTrue(moved.value().reschedule(TimeSpan.zero).failed());
		assertTrue(ThreadPool.Token.empty.reschedule(TimeSpan.zero).failed());
		release.set();
		// The pause leaves time for any second run to show before counting.
		Threads.sleep(200);
		assertEquals(1, runs.get());
	}
}
