/*
 * Checks that once a test CyclesSystem is closed, a project added to it and a forced poll start no
 * job.
 */
package im.apps.cycles.business;

import im.apps.cycles.testing.CyclesTestSystem;
import im.common.Threads;
import im.common.testing.TestBase;

import org.junit.Test;

public class CyclesSystemTests extends TestBase
{
	@Test(timeout = 60000)
	public void testAClosedSystemPollsAndBuildsNoMore()
	{
		CyclesTestSystem system = CyclesSystem.Testing.create();
		system.close();

		system.add("late", null, null, null, null, false);
		system.pollNow();
		// A build that wrongly started would show up as a job within this wait.
		Threads.sleep(3000);
		assertEquals(0, system.jobs().count());
	}
}
