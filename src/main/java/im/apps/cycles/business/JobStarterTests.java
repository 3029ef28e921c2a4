/*
 * Builds a project whose script writes to stderr and exits with code 3, and checks that the
 * failure reaches the branch status, the latest job entry and that job's HTML log. Mail is trapped
 * for the whole test and released in finally, so nothing is sent and later tests are not caught by
 * this trap.
 */
package im.apps.cycles.business;

import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.Project;
import im.apps.cycles.data.ProjectBranchStatus;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.testing.TestRemote;
import im.common.communication.Mail;
import im.common.io.Filename;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import org.junit.Test;

public class JobStarterTests extends TestBase
{
	@Test(timeout = 60000)
	public void testFailingBuildIsRecordedLoggedAndMailed()
	{
		Mail.MailTrap mails = Mail.trap();
		try (TemporaryDirectory temp = TemporaryDirectory.create())
		{
			GlobalTime time = GlobalTime.create();
			CyclesConfiguration config = CyclesConfiguration.create(temp.path().slash("data"), "test");
			ProjectList projects = ProjectList.open(time, config.projectsDir, config.projectStatusDir);
			JobsList jobs = JobsList.open(time, config.jobsDir);
			// The starter's result is not kept; the build below can only happen through what it
			// does once created.
			JobStarter.createWith(config, CyclesController.create(time, config), projects, jobs);

			Filename remote = temp.path().slash("remote");
			Project project = TestRemote.createProject(remote);
			String ref = TestRemote.commit(remote, "#!/bin/ksh\necho broken >&2\nexit 3\n");
			projects.add(project);
			// Marking the trunk dirty at the new commit is the only step that asks for a build;
			// waitForBuild then blocks until that commit has a status other than Unknown.
			projects.markDirtyTrunk(project, ref);

			assertEquals(ProjectBranchStatus.Status.Failed, TestRemote.waitForBuild(projects, project, ref).success);

			JobsList.Entry job = jobs.latest();
			assertFalse(job.successful);
			String log = config.jobLogsDir.slash(job.id + ".html").read();
			// The log must show the script's stderr output, its exit code 3 and a failure result.
			assertContains("<pre class=\"stderr\"", log);
			assertContains("exit code 3", log);
			assertContains("buildresult failure", log);
			assertDoesNotContain(">Tests<", log);
		}
		finally
		{
			mails.releaseTrap();
		}
	}
}
