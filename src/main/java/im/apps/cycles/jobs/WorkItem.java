/*
 * Runs a work item as a chain of jobs on a JobManager, one job per step, so each step is queued on
 * its own alongside other jobs. startOn queues step 1. Each StepJob calls the subclass's runStep
 * and closes the step in the log. It then queues the returned next step, finishes on 0, or
 * finishes with failure. The JobUpdater hears about the start, each later step and the final
 * outcome, and the active flag tells pollers when the chain has stopped.
 */
package im.apps.cycles.jobs;

import im.apps.cycles.data.Project;
import im.common.Ensure;
import im.common.Result;
import im.common.ThrowableEx;
import im.common.ValueResult;
import im.common.jobs.JobManager;
import im.common.process.ShellOutputListener;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class WorkItem {
  public interface JobUpdater {
    void finish(boolean success);

    void start();

    void startStep(String name);
  }

  /**
   * Shared by all work items, so StepJob ids such as "#1" and "#2" are unique across the process.
   */
  private static AtomicInteger _jobNumberCounter = new AtomicInteger();
  /**
   * Volatile because a job thread sets it while another thread polls active().
   */
  private volatile boolean _active = true;
  protected final JobUpdater _jobUpdater;
  protected final WorkItemLog _log;

  protected final Project _project;

  protected class ShellUpdateLogger implements ShellOutputListener {

    @Override
    public void onStderr(final String data) {
      _log.stderr(data);
    }

    @Override
    public void onStdout(final String data) {
      _log.stdout(data);
    }

    @Override
    public void onTerminate(final int exitCode) {
      _log.process("Process terminated - exit code " + exitCode);
    }
  }

  protected class StepJob extends CyclesJob {

    private final String _id = "#" + _jobNumberCounter.incrementAndGet();
    private final JobManager<CyclesJob> _jobManager;
    private final int _step;

    public StepJob(final JobManager<CyclesJob> jobManager, final int step) {
      super(_project.id);
      _jobManager = jobManager;
      _step = step;
    }

    @Override
    public String id() {
      return _id;
    }

    @Override
    public int priority() {
      return jobPriority();
    }

    @Override
    public void run() {

      ValueResult<Integer> result;
      try {
        // Step 1 is reported as the start of the whole job; later steps are reported as "Step n".
        if (_step == 1) {
          _jobUpdater.start();
        } else {
          _jobUpdater.startStep("Step " + _step);
        }
        result = runStep(_step);
      } catch (Exception ex) {
        // Exceptions from runStep become a failed result, so the log step is still closed and the
        // updater is still told.
        result = Result.<Integer>failure("Exception " + ThrowableEx.longMessage(ex));
      }

      _log.endStep(result.toResult());
      if (result.failed()) {
        _active = false;
        _jobUpdater.finish(false);
        return;
      }

      final int nextStep = Ensure.notNull(result.value());
      // A next step of 0 ends the chain. Any other value is queued as a fresh StepJob only after
      // this one has finished its work, so one item's steps never overlap.
      if (nextStep == 0) {
        _active = false;
        _log.process("Completed");
        _jobUpdater.finish(true);
      } else {
        _jobManager.submit(new StepJob(_jobManager, nextStep));
      }
    }

    @Override
    public String toString() {
      return "StepJob " + name() + " [" + _id + "] priority " + priority();
    }
  }

  protected WorkItem(WorkItemLog log, Project project, final JobUpdater jobUpdater) {
    _log = log;
    _project = project;
    _jobUpdater = jobUpdater;
  }

  public boolean active() {
    return _active;
  }

  protected int jobPriority() {
    return 1;
  }

  public abstract String name();

  protected abstract ValueResult<Integer> runStep(final int state);

  public void startOn(JobManager<CyclesJob> jobManager) {
    jobManager.submit(new StepJob(jobManager, 1));
  }
}
