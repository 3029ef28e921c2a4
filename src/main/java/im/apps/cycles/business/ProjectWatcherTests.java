/*
 * Drives ProjectWatcher over one project backed by a local git repository, through three polls.
 * The first poll clones it and builds the trunk, a poll with no new commit adds no job, and a poll
 * after a commit builds again. One GlobalTime is shared by the project and job lists, and the
 * JobStarter created here does the builds the watcher asks for.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.testing.TestRemote;
import im.common.Threads;
import im.common.communication.Mail;
import im.common.io.Filename;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;
import im.common.time.TimeSpan;

import org.junit.Test;

public class ProjectWatcherTests extends TestBase
{
	@Test(timeout = 60000)
	public void testBuildsANewProjectThenOnlyWhatMoves()
	{
		Mail.MailTrap mails = Mail.trap();
		try (TemporaryDirectory temp = TemporaryDirectory.create())
		{
			GlobalTime time = GlobalTime.create();
			CyclesConfiguration config = CyclesConfiguration.create(temp.path().slash("data"), "test");
			CyclesController controller = CyclesController.create(time, config);
			ProjectList projects = ProjectList.open(time, config.projectsDir, config.projectStatusDir);
			JobsList jobs = JobsList.open(time, config.jobsDir);
			JobStarter.createWith(config, controller, projects, jobs);

			Filename remote = temp.path().slash("remote");
			Project project = TestRemote.createProject(remote);
			String first = TestRemote.commit(remote, "#!/bin/ksh\necho first build\n");
			projects.add(project);

			// the first poll clones the project and builds its trunk
			ProjectWatcher watcher = ProjectWatcher.watch(controller, projects, TimeSpan.fromMinutes(10));
			assertEquals(ProjectBranchStatus.Status.Succeeded, TestRemote.waitForBuild(projects, project, first).success);
			assertTrue(config.localDir.slash(project.id).slash("build.ksh").isFile());
			// The trunk's status is stored in a file named from the project id and the branch, as
			// in id.master.status.
			assertTrue(config.projectStatusDir.slash(project.id + ".master.status").isFile());
			assertContains("first build", config.jobLogsDir.slash(jobs.latest().id + ".html").read());

			// an unchanged branch is not built again
			watcher.pollNow();
			// There is no build to wait for, so the test sleeps and then counts; a count still at
			// 1 means the poll started nothing.
			Threads.sleep(2000);
			assertEquals(1, jobs.count());

			// a push is built on the next poll
			String second = TestRemote.commit(remote, "#!/bin/ksh\necho second build\n");
			watcher.pollNow();
			assertEquals(ProjectBranchStatus.Status.Succeeded, TestRemote.waitForBuild(projects, project, second).success);
			// One job for each of the two commits.
			assertEquals(2, jobs.count());
		}
		finally
		{
			mails.releaseTrap();
		}
	}
}
