/*
 * Simulates a restart. A first JobsList over the jobs folder leaves one job finished, one only
 * added and one started; a second JobsList with a fresh GlobalTime then reopens the folder, and
 * restartAnythingThatWasInProgress gets a JobStarter. Every job must end up finished, the two
 * interrupted ones unsuccessful, and one new successful build of the trunk at the committed ref
 * must follow.
 */
package im.apps.cycles.data;

import im.apps.cycles.business.CyclesConfiguration;
import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.business.JobStarter;
import im.apps.cycles.testing.TestRemote;
import im.common.communication.Mail;
import im.common.io.Filename;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import org.junit.Test;

public class JobsListTests extends TestBase
{
    @Test(timeout = 60000)
    public void testRestartClosesUnfinishedJobsAndBuildsTheirProjectAgain()
    {
        Mail.MailTrap mails = Mail.trap();
        try (TemporaryDirectory temp = TemporaryDirectory.create())
        {
            CyclesConfiguration config = CyclesConfiguration.create(temp.path().slash("data"), "test");
            Filename remote = temp.path().slash("remote");
            Project project = TestRemote.createProject(remote);
            String ref = TestRemote.commit(remote, "#!/bin/ksh\necho hi\n");

            // the server stopped with one job waiting and one running
            JobsList before = JobsList.open(GlobalTime.create(), config.jobsDir);
            // add, start and finish each return the entry that the next call takes, so this job
            // goes through all three states.
            JobsList.Entry done = before.finish(before.start(before.add(project.displayName, project.id)), true);
            JobsList.Entry waiting = before.add(project.displayName, project.id);
            JobsList.Entry running = before.start(before.add(project.displayName, project.id));

            // A new GlobalTime stands for the restarted server; the job lists share it with the
            // project list.
            GlobalTime time = GlobalTime.create();
            ProjectList projects = ProjectList.open(time, config.projectsDir, config.projectStatusDir);
            projects.add(project);
            projects.setBranchStatus(project, "master", ref, ProjectBranchStatus.Status.Unknown);
            JobsList jobs = JobsList.open(time, config.jobsDir);
            jobs.restartAnythingThatWasInProgress(JobStarter.createWith(config, CyclesController.create(time, config), projects, jobs));

            assertEquals(ProjectBranchStatus.Status.Succeeded, TestRemote.waitForBuild(projects, project, ref).success);
            for (JobsList.Entry job : jobs.snapshot())
            {
                assertNotNull(job.finished);
                // A job is expected successful exactly when it is neither of the two interrupted
                // ones, which leaves the old finished job and the new build.
                assertEquals(job.id != waiting.id && job.id != running.id, job.successful);
            }
            // The three stored jobs plus the one new build give 4.
            assertEquals(4, jobs.count());
            // The new build's id is above the stored ones, so numbering resumes past what was on
            // disk.
            assertTrue(jobs.latest().id > done.id);
        }
        finally
        {
            mails.releaseTrap();
        }
    }
}
