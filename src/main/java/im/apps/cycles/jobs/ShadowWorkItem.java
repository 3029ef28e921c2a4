/*
 * Runs the same stepped pipeline as TrunkWorkItem, but on a separate branch, and replaces three of
 * its steps. Clean refreshes both trunk and the branch. Catch-up merges trunk into the branch and
 * pushes the branch. Promote merges the branch back into trunk and pushes trunk. Build, tests and
 * deploy come unchanged from the parent, so in step order a branch reaches promote only after
 * catching up and passing build and tests.
 */
package im.apps.cycles.jobs;

import im.apps.cycles.data.Project;
import im.common.Result;
import im.common.Threads;
import im.common.ValueResult;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.jobs.JobManager;
import im.common.logs.Log;
import im.common.testing.TestBase;

import org.junit.Test;

public class ShadowWorkItem extends TrunkWorkItem {
  public ShadowWorkItem(WorkItemLog log, Git git, final Project project, final String branchName,
                        final JobUpdater jobUpdater) {
    super(log, git, project, branchName, jobUpdater);
  }

  @Override
  protected Result doCatchUp() {
    _log.beginStep("Catch Up");
    _log.stdout("git merge " + _project.trunk.branch + " -> " + _branchName);

    // Pull trunk changes into this branch
    ValueResult<String> mergeResult = _git.merge(_project.trunk.branch, _branchName);

    // A failed merge is returned as is, so the branch is not pushed and the step job ends the work
    // item with failure.
    if (mergeResult.failed()) {
      return mergeResult;
    }

    _log.stdout("Merged to " + mergeResult.value());
    return _git.push(_branchName);
  }

  @Override
  protected Result doClean() {
    _log.beginStep("Clean build");
    // Trunk is reset and pulled first and the branch second; a failure in either ends the step
    // with that pull's error message.
    ValueResult<Git.BranchRef> pullResult = _git.resetAndPull(_project.trunk.branch);
    if (pullResult.failed()) {
      return Result.failure("git pull failed: " + pullResult.errorMessage());
    }
    Log.info("git pull " + pullResult);

    ValueResult<Git.BranchRef> pullShadowResult = _git.resetAndPull(_branchName);
    if (pullShadowResult.failed()) {
      return Result.failure("git pull failed: " + pullShadowResult.errorMessage());
    }
    Log.info("git pull " + pullShadowResult);

    return Result.success();
  }

  @Override
  protected Result doPromote() {
    _log.beginStep("Promote");
    _log.stdout("git merge " + _branchName + " -> " + _project.trunk.branch);

    // Pull shadow changes into trunk
    Result checkoutResult = _git.resetAndCheckout(_project.trunk.branch);
    // Trunk is reset and checked out before the merge so the branch's changes land on trunk; if
    // this fails nothing is merged or pushed.
    if (checkoutResult.failed()) return checkoutResult;

    ValueResult<String> mergeResult = _git.merge(_branchName, _project.trunk.branch);

    if (mergeResult.failed()) {
      return mergeResult;
    }

    _log.stdout("Merged to " + mergeResult.value());

    return _git.push(_project.trunk.branch);
  }

  @Override
  protected int jobPriority() {
    // Overrides the default of 1 from WorkItem, so every StepJob of a shadow item reports priority
    // 2 to the job manager.
    return 2;
  }

  // ==== Tests
  public static class Tests extends TestBase {

    @Test
    public void testStuff() {

      // The updater ignores every callback; the test only watches active() to see the item finish.
      final WorkItem.JobUpdater updater = new JobUpdater() {
        @Override
        public void finish(final boolean success) {

        }

        @Override
        public void start() {

        }

        @Override
        public void startStep(final String name) {

        }
      };

      JobManager<CyclesJob> jobManager = JobManager.start(5);

      final Git git = Git.open(Filename.fromExistingDirectory("D:\\dev\\cyclestest"));

      final TrunkWorkItem workItem = new ShadowWorkItem(WorkItemLog.Testing.create(), git, Project.Testing.cyclestest(),
        "fred", updater);

      workItem.startOn(jobManager);

      // The steps run on job manager threads and active() turns false only after the last step or
      // a failure, so the test polls every 200 ms.
      while (workItem.active()) {
        Threads.sleep(200);
      }

      jobManager.shutdownWhenAllDone();

    }
  }
}
