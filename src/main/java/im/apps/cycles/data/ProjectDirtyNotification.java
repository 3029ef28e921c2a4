/*
 * Carries the project, the git ref that moved and which branch it is on, and is built only through
 * the trunk and shadow factories.
 */
package im.apps.cycles.data;

import javax.annotation.Nullable;

/** Tells that a branch of a project has moved and wants building. */
public class ProjectDirtyNotification
{
    public static ProjectDirtyNotification shadow(Project project, String shadowName, String gitRef)
    {
        // A shadow notification has isTrunk false and names its shadow.
        return new ProjectDirtyNotification(project, gitRef, false, shadowName);
    }

    public static ProjectDirtyNotification trunk(Project project, String gitRef)
    {
        // A trunk notification has isTrunk true and no shadowName, so shadowName is null exactly
        // when isTrunk is true.
        return new ProjectDirtyNotification(project, gitRef, true, null);
    }

    public final String gitRef;
    public final boolean isTrunk;
    public final Project project;
    public final @Nullable String shadowName;

    private ProjectDirtyNotification(Project project, String gitRef, boolean isTrunk, @Nullable String shadowName)
    {
        this.project = project;
        this.gitRef = gitRef;
        this.isTrunk = isTrunk;
        this.shadowName = shadowName;
    }
}
