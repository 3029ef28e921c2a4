/*
 * Drives a project's trunk branch through six numbered steps, one step per job run by WorkItem's
 * StepJob: clean, catch-up, build, tests, promote and deploy. runStep maps a step number to its do
 * method and to the number of the step that follows, with 0 meaning done. Build and tests run
 * shell scripts named in the project config, resolved under the Git root, and stream their output
 * into the work item log. Catch-up, promote and deploy only open their log step here, and
 * subclasses such as ShadowWorkItem override them.
 */
package im.apps.cycles.jobs;

import im.apps.cycles.data.Project;
import im.common.Ensure;
import im.common.Result;
import im.common.StringEx;
import im.common.Threads;
import im.common.ValueResult;
import im.common.git.Git;
import im.common.io.Filename;
import im.common.jobs.JobManager;
import im.common.logs.Log;
import im.common.process.Shell;
import im.common.process.ShellOutput;
import im.common.testing.TestBase;

import org.junit.Test;

public class TrunkWorkItem extends WorkItem {
  protected final String _branchName;
  protected final Git _git;

  public TrunkWorkItem(WorkItemLog log, Git git, final Project project, final String branchName,
                       final JobUpdater jobUpdater) {
    super(log, project, jobUpdater);
    _git = git;
    _branchName = branchName;
  }

  protected Result doBuild() {
    _log.beginStep("Build");
    return runScript(_project.trunk.buildScript);
  }

  protected Result doCatchUp() {
    _log.beginStep("Catch Up");
    return Result.success();
  }

  protected Result doClean() {
    _log.beginStep("Clean build");
    // Resets and pulls only the trunk branch, not _branchName; a failed pull ends the step with
    // its error message.
    ValueResult<Git.BranchRef> pullResult = _git.resetAndPull(_project.trunk.branch);
    if (pullResult.failed()) {
      return Result.failure("git pull failed: " + pullResult.errorMessage());
    }
    Log.info("git pull " + pullResult);
    return Result.success();
  }

  protected Result doDeploy() {
    _log.beginStep("Deploy");
    return Result.success();
  }

  protected Result doPromote() {
    _log.beginStep("Promote");
    return Result.success();
  }

  private Result doTests() {
    _log.beginStep("Tests");
    final String testScript = _project.trunk.testScript;

    // A missing or empty test script counts as success, so projects without tests still reach
    // promote.
    if (StringEx.isNullOrEmpty(testScript)) {
      _log.process("No test script configured (OK)");
      return Result.success();
    }

    return runScript(Ensure.notNull(testScript));
  }

  @Override
  public String name() {
    return _project.displayName + " (" + _branchName + ")";
  }

  private Result runScript(String localScriptName) {

    // The script path is taken relative to the repository root and marked executable before
    // running, so a script checked in without the execute bit still runs.
    final Filename script = _git.root().slash(localScriptName);
    _log.process("Running script " + script);
    script.makeExecutable();
    ShellOutput output = Shell.execute(script.value());
    // Blocks until the script ends, handing each stdout and stderr chunk to the log through
    // ShellUpdateLogger.
    int exitCode = output.waitForCompletion(new ShellUpdateLogger());

    // An exception while running the process is reported as failure before the exit code is looked
    // at; otherwise only exit code 0 counts as success.
    if (output.wasException()) {
      return Result.failure("Script " + script.value() + " failed with exception " + output.toString());
    }

    return exitCode == 0 ? Result.success() : Result.failure("Script failed ");
  }

  @Override
  protected ValueResult<Integer> runStep(final int step) {

    // Any step number outside 1 to 6 matches no case and returns this failure, which stops the
    // work item.
    Result result = Result.failure("Unknown state");

    // Each case sets the step that runs next. For example, step 4 runs the tests and returns 5,
    // and step 6 runs deploy and returns 0, which StepJob treats as completion.
    int nextState = 0;
    switch(step) {
      case 1:
        nextState = 2;
        result = doClean();
        break;
      case 2:
        nextState = 3;
        result = doCatchUp();
        break;
      case 3:
        nextState = 4;
        result = doBuild();
        break;
      case 4:
        nextState = 5;
        result = doTests();
        break;
      case 5:
        nextState = 6;
        result = doPromote();
        break;
      case 6:
        nextState = 0;
        result = doDeploy();
        break;
    }

    // The next step number travels with the step's success or failure; StepJob reads it only when
    // the result succeeded.
    return result.withValue(nextState);
  }

  // ==== Tests
  public static class Tests extends TestBase {

    @Test
    public void testStuff() {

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

      final TrunkWorkItem workItem = new TrunkWorkItem(WorkItemLog.Testing.create(), git, Project.Testing.cyclestest(),
        "master", updater);

      workItem.startOn(jobManager);

      while (workItem.active()) {
        Threads.sleep(200);
      }

      jobManager.shutdownWhenAllDone();

    }
  }

  public static class Testing {
  }

}
