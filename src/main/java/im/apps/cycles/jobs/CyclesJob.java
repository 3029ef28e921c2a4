package im.apps.cycles.jobs;

import im.common.jobs.Job;
import im.common.jobs.JobCompatibility;

/** A job on one project's local clone. */
public abstract class CyclesJob implements Job {
  /** Two jobs of the same project never run at once: they share one local clone. */
  public static class Compatibility implements JobCompatibility<CyclesJob> {
    @Override
    public boolean isCompatible(CyclesJob jobNew, CyclesJob jobRunning) {
      return !jobNew._projectId.equals(jobRunning._projectId);
    }
  }

  private final String _projectId;

  public CyclesJob(String projectId) {
    _projectId = projectId;
  }
}
