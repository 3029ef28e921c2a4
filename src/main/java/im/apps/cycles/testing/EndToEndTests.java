/*
 * Drives whole Cycles systems through real git repositories, build scripts, HTTP requests and
 * captured mail. Each test builds its own temporary system and closes it when done.
 */
package im.apps.cycles.testing;

import im.apps.cycles.business.CyclesSystem;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.common.Ensure;
import im.common.ThreadPool;
import im.common.Threads;
import im.common.io.Web;
import im.common.testing.TestBase;
import im.common.time.TimeSpan;

import java.util.List;

import org.junit.Test;

public class EndToEndTests extends TestBase {

	@Test
	public void testBuildHelloWorld() {
		CyclesTestSystem system = CyclesSystem.Testing.create();
		try (system) {
			// Passing false for catch-up leaves the initial commit unbuilt, so the first build
			// runs the hello-world script.
			Project project = system.add("helloworld", "#!/bin/ksh\necho hello world\n", "echo hello world\n", "elvis@in.heaven", null, false);

			ProjectBranchStatus result = system.buildAndWait(project);
			assertEquals(ProjectBranchStatus.Status.Succeeded, result.success);

			JobsList.Entry job = system.jobs().latest();
			assertEquals("helloworld", job.name);
			assertNotNull("check it's finished", job.finished);

			// The job log is fetched through the same /log route the UI uses, which proves the
			// script's output reached the log file.
			String log = Web.readUrlSync(system.url("/log/" + job.id + ".html"));
			assertContains("hello world", log);

			// Exactly one mail is expected, addressed to the project's notify address.
			assertEquals(1, system.emails.count());
			assertContains("elvis", Ensure.notNull(system.emails.first().target));
		}
	}

	@Test
	public void testBuildWithShadow() {
		CyclesTestSystem system = CyclesSystem.Testing.create();
		try (system) {
			// With catch-up on, the initial commit on master and on "fred" already counts as
			// built, so only new commits should start jobs.
			Project project = system.add("helloworld", "#!/bin/ksh\necho hello world\n", "echo hello world\n", "elvis@in.heaven", "fred", true);
			Threads.sleep(1200);
			system.touchBuildScript("fred", project);
			// The sleeps give the system time to notice the pushed commit and finish building it
			// before the result is checked.
			Threads.sleep(10000);

			ProjectBranchStatus result = system.buildAndWait(project);
			assertEquals(ProjectBranchStatus.Status.Succeeded, result.success);

			JobsList.Entry job = system.jobs().latest();
			assertEquals("helloworld", job.name);
			assertNotNull("check it's finished", job.finished);
			List<JobsList.Entry> jobs = system.jobs().jobsSince(0);
			// Two jobs are expected in total since time zero, matched by two captured mails below.
			assertEquals(2, jobs.size());

			String log = Web.readUrlSync(system.url("/log/" + job.id + ".html"));
			assertContains("hello world", log);

			assertEquals(2, system.emails.count());
			assertContains("elvis", Ensure.notNull(system.emails.first().target));
		}
	}

	@Test
	public void testShuttingDownTheSystem() {
		final CyclesSystem system = CyclesSystem.Testing.create();
		try (system) {
			// The stop request is sent from another thread because run blocks the test thread;
			// /stopServer stops the controller.
			ThreadPool.run(new Runnable() {

				@Override
				public void run() {
					Web.readUrlSync(system.url("/stopServer"));
				}
			});

			system.run(TimeSpan.fromSeconds(10));
		}
	}
}
