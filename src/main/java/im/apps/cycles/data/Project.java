/*
 * Describes one build project as plain public fields: an id, a display name, a trunk with its
 * repository URLs, branch and scripts, a list of shadow branches, an optional local repository
 * location and a notify string. ProjectList's data stores read and write these objects whole. On
 * load, ProjectList moves the shared clock past each project's time. Testing supplies ready-made
 * projects for tests.
 */
package im.apps.cycles.data;

import im.common.NonNullByDefault;
import im.common.StringEx;
import im.common.Unique;
import im.common.collections.ListEx;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class Project
{
    /**
     * Common base holding the branch name for both the trunk and its shadows.
     */
    public static @NonNullByDefault class Branch
    {
        public String branch;

        public Branch(String branch)
        {
            this.branch = branch;
        }
    }

    /**
     * Another branch of the same project, listed in shadows with its own display name.
     */
    public static class Shadow extends Branch
    {
        public String displayName;

        public Shadow(String displayName, String branch)
        {
            super(branch);
            this.displayName = displayName;
            this.branch = branch;
        }

        @Override
        public String toString()
        {
            return StringEx.defaultToString(this);
        }
    }

    public @NonNullByDefault static class Testing
    {
        public static Project create()
        {
            return new Project(Unique.id(), 20, "Blah",
                    new Trunk(new Trunk.RemoteRepository("git://fetch", "git://push"), "master", "build.sh", "test.sh"),
                    ListEx.from(
                            new Shadow("Jane's branch", "jane")
                    ),
                    null,
                    "testing@builds.example");
        }

        public static Project cyclestest()
        {
            return new Project(
                    Unique.id(),
                    12,
                    "Cycles test",
                    new Trunk(
                            new Trunk.RemoteRepository(
                                    "git://git.example/team/cyclestest.git",
                                    "https://git.example/team/cyclestest.git"),
                            "master",
                            "build.bat",
                            null),
                    new ArrayList<Shadow>(),
                    null,
                    "testing@builds.example");
        }
    }

    /**
     * Main branch of the project, with where it is fetched from and pushed to and which scripts
     * build and test it. testScript may be null, as in cyclestest.
     */
    public static class Trunk extends Branch
    {
        public String buildScript;
        public RemoteRepository remoteRepository;
        public @Nullable String testScript;

        public Trunk(RemoteRepository remoteRepository, String branch, String buildScript, @Nullable String testScript)
        {
            super(branch);
            this.remoteRepository = remoteRepository;
            this.branch = branch;
            this.buildScript = buildScript;
            this.testScript = testScript;
        }

        public static class RemoteRepository
        {
            public String fetchUrl;
            public String pushUrl;

            public RemoteRepository(String fetchUrl, String pushUrl)
            {
                this.fetchUrl = fetchUrl;
                this.pushUrl = pushUrl;
            }
        }

        @Override
        public String toString()
        {
            return StringEx.defaultToString(this);
        }
    }

    public String displayName;

    public String id;

    public @Nullable String localRepositoryLocation;

    public String notify;

    public List<Shadow> shadows;

    /**
     * Tick stored with the project; ProjectList moves GlobalTime past it when loading.
     */
    public int time;

    public Trunk trunk;

    public Project(
            String id,
            int time,
            String displayName,
            Trunk trunk,
            List<Shadow> shadows,
            @Nullable String localRepository,
            String notify)
    {
        this.id = id;
        this.time = time;
        this.displayName = displayName;
        this.trunk = trunk;
        this.shadows = shadows;
        this.localRepositoryLocation = localRepository;
        this.notify = notify;
    }

    @Override
    public String toString()
    {
        // For example, the Testing project shows as "Blah" followed by its generated id in
        // parentheses.
        return displayName + " (" + id + ")";
    }
}
