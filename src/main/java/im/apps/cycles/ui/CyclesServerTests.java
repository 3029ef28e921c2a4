/*
 * Starts a CyclesServer on a free port over test project and job lists and checks it over HTTP.
 * The first test reads /update with rising since values and expects only jobs changed after the
 * time given. The second checks that /rebuild marks the trunk dirty at its last built commit, seen
 * through a subscription, and that /notify accepts a POST body.
 */
package im.apps.cycles.ui;

import im.apps.cycles.business.CyclesController;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectDirtyNotification;
import im.apps.cycles.data.ProjectList;
import im.common.functions.Actions;
import im.common.io.Sockets;
import im.common.io.Streams;
import im.common.io.Web;
import im.common.json.Json;
import im.common.testing.TestBase;
import im.common.threading.FutureValue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.junit.Test;

public class CyclesServerTests extends TestBase {

	/**
	 * Holds just the parts of the JSON reply that the test reads; the other fields are left out of
	 * it.
	 */
	private static class Update {
		int time;
		List<JobsList.Entry> jobs;
	}

	@Test
	public void testUpdateGivesTheJobsChangedSinceATime() {
		CyclesController controller = CyclesController.Testing.create();
		JobsList jobs = JobsList.Testing.create(controller);
		try (CyclesServer server = CyclesServer.start(Sockets.freePort(), "t", controller, ProjectList.Testing.create(controller.time()), jobs)) {
			// Since 0 returns every job; the test job list holds three.
			Update all = Json.decode(Web.readUrlSync(server.url("/update?since=0")), Update.class);
			assertEquals(3, all.jobs.size());

			JobsList.Entry added = jobs.add("new job", "1001");
			// Passing back the time from the last reply asks only for later changes, here the one
			// added job.
			Update next = Json.decode(Web.readUrlSync(server.url("/update?since=" + all.time)), Update.class);
			assertEquals(1, next.jobs.size());
			assertEquals(added.id, next.jobs.get(0).id);
			assertTrue(next.time > all.time);

			// Asking from the latest time returns no jobs, as nothing changed after it.
			assertEquals(0, Json.decode(Web.readUrlSync(server.url("/update?since=" + next.time)), Update.class).jobs.size());
		}
	}

	@Test(timeout = 30000)
	public void testRebuildMarksTheTrunkAtItsLastBuiltRefAndNotifyTakesAPost() throws Exception {
		CyclesController controller = CyclesController.Testing.create();
		ProjectList projects = ProjectList.Testing.create(controller.time());
		Project project = projects.getAllProjects().toList().get(0);
		projects.setBranchStatus(project, "master", "abc123", ProjectBranchStatus.Status.Succeeded);
		// The subscriber fills this future, so get() below blocks until the notification arrives,
		// bounded by the 30 second timeout.
		final FutureValue<ProjectDirtyNotification> dirty = FutureValue.create();
		projects.dirtyProjects().subscribe(new Actions.Action1<ProjectDirtyNotification>() {
			@Override
			public void run(ProjectDirtyNotification notification) {
				dirty.set(notification);
			}
		});

		try (CyclesServer server = CyclesServer.start(Sockets.freePort(), "t", controller, projects, JobsList.Testing.create(controller))) {
			// The trunk's last status was set to ref abc123 above, and the notification must carry
			// that ref.
			assertContains("\"success\":true", Web.readUrlSync(server.url("/rebuild/" + project.id)));
			assertTrue(dirty.get().isTrunk);
			assertEquals("abc123", dirty.get().gitRef);

			HttpURLConnection post = (HttpURLConnection) server.url("/notify").openConnection();
			// Giving the connection an output body makes the request a POST, which /notify must
			// accept.
			post.setDoOutput(true);
			try (OutputStream body = post.getOutputStream()) {
				body.write("pushed".getBytes());
			}
			assertContains("\"success\":true", Streams.captureString(post.getInputStream()));
		}
	}
}
