package im.apps.cycles.data;

import im.common.time.DateTime;

/** The last build of one branch of a project: the commit it built and how it went. */
public class ProjectBranchStatus
{
    public enum Status
    {
        Unknown, Succeeded, Failed
    }

    public final String projectId;
    public final String branch;
    public final String commitRef;
    public final Status success;
    public final DateTime when;

    public ProjectBranchStatus(String projectId, String branch, String commitRef, Status success, DateTime when)
    {
        this.projectId = projectId;
        this.branch = branch;
        this.commitRef = commitRef;
        this.success = success;
        this.when = when;
    }
}
