/*
 * Holds the projects and the last known state of each branch in two DataStores, and turns changes
 * into observable streams. Projects loaded at construction and those added later go on a replaying
 * subject, so each subscriber to updatedProjects also receives the ones published before it
 * subscribed. Branch statuses are stored under the key project id, dot, branch name, and published
 * on their own replaying subject, which statusFor filters per branch. markDirty and its variants
 * only emit notifications to dirtyProjects subscribers on the thread pool; they store nothing.
 */
package im.apps.cycles.data;

import im.apps.cycles.business.GlobalTime;
import im.common.Predicate;
import im.common.collections.LinqList;
import im.common.collections.ListEx;
import im.common.datastore.DataStore;
import im.common.datastore.DataStoreInDirectory;
import im.common.datastore.DataStoreInMemory;
import im.common.datastore.DataStoreInMemoryJson;
import im.common.functions.Actions;
import im.common.io.Filename;
import im.common.rx.Observable;
import im.common.rx.ReplaySubject;
import im.common.rx.Scheduler;
import im.common.rx.Subject;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;
import im.common.time.Clock;

import java.util.List;

import javax.annotation.Nullable;

import org.junit.Ignore;
import org.junit.Test;

public class ProjectList
{
    public static class Testing
    {
        public static ProjectList create()
        {
            return create(GlobalTime.create());
        }

        public static ProjectList create(GlobalTime time)
        {
            TemporaryDirectory tempDir = TemporaryDirectory.create();
            // Writes one project file into a temporary directory. The JSON leaves some keys
            // unquoted and gives time as a string, and testTestObject expects it read back as
            // project 1001.
            tempDir.write("1001.project", "{\n" +
                    "    \"id\": \"1001\",\n" +
                    "    \"time\": \"21\",\n" +
                    "    \"displayName\": \"Cycles Test\",\n" +
                    "\n" +
                    "    \"trunk\": {\n" +
                    "        \"remoteRepository\": {\r\n" +
                    "            fetchUrl: \"git://git.example/team/cyclestest.git\",\n" +
                    "            pushUrl: \"https://git.example/team/cyclestest.git\"\n" +
                    "        },\n" +
                    "        \"branch\": \"master\",\n" +
                    "        \"buildScript\": \"build.bat\",\n" +
                    "        \"testScript\": \"test.bat\"\n" +
                    "    },\n" +
                    "    shadows: [{\n" +
                    "        \"displayName\": \"Cycles Test - shadow fred\",\n" +
                    "        \"branch\": \"fred\"\n" +
                    "    }]\n" +
                    "}");
            DataStore store = DataStoreInDirectory.inTemp(tempDir, "project");
            return new ProjectList(store, DataStoreInMemory.create(), time);
        }

        public static ProjectList createEmpty(GlobalTime time)
        {
            // Both stores start empty, so no project is published.
            return new ProjectList(DataStoreInMemoryJson.create(), DataStoreInMemoryJson.create(), time);
        }
    }

    public static class Tests extends TestBase
    {
        @Test
        public void testAdd()
        {
            DataStore dataStore = DataStoreInMemory.create();
            DataStore statusDataStore = DataStoreInMemory.create();
            ProjectList other = ProjectList.open(GlobalTime.create(), dataStore, statusDataStore);
            other.add(Project.Testing.create());

            // A second list on the same stores sees the project the first list wrote, with every
            // nested field intact.
            ProjectList list = ProjectList.open(GlobalTime.create(), dataStore, statusDataStore);

            List<Project> projects = list.getAllProjects().toList();
            assertEquals(1, projects.size());
            Project first = projects.get(0);
            assertTrue(first.id.length() > 0);
            assertEquals("Blah", first.displayName);
            assertEquals("git://fetch", first.trunk.remoteRepository.fetchUrl);
            assertEquals("git://push", first.trunk.remoteRepository.pushUrl);
            assertEquals("master", first.trunk.branch);
            assertEquals("build.sh", first.trunk.buildScript);
            assertEquals("test.sh", first.trunk.testScript);
            assertEquals(1, first.shadows.size());
            Project.Shadow shadow = first.shadows.get(0);
            assertEquals("jane", shadow.branch);
            assertEquals("Jane's branch", shadow.displayName);
        }

        @Test
        @Ignore("for convenience")
        public void testAddLocal()
        {
            DataStore dataStore = DataStoreInDirectory.in(Filename.from("D:\\Temp\\cycles\\data\\project"), "project");
            DataStore statusDataStore = DataStoreInMemory.create();
            ProjectList list = ProjectList.open(GlobalTime.create(), dataStore, statusDataStore);
            list.add(new Project(
                    "cyclestest",
                    42,
                    "Cycles Test",
                    new Project.Trunk(
                            new Project.Trunk.RemoteRepository("https://git.example/team/cyclestest.git", "git@git.example:team/cyclestest.git"),
                            "master", "build.bat", "build.sh"),
                    ListEx.empty(),
                    null,
                    "testing@builds.example"));
        }

        @Test
        public void testTestObject()
        {
            ProjectList list = Testing.create();
            List<Project> projects = list.getAllProjects().toList();
            assertEquals(1, projects.size());
            Project first = projects.get(0);
            assertEquals("1001", first.id);
            assertEquals("Cycles Test", first.displayName);
            assertEquals("git://git.example/team/cyclestest.git", first.trunk.remoteRepository.fetchUrl);
            assertEquals("https://git.example/team/cyclestest.git", first.trunk.remoteRepository.pushUrl);
            assertEquals("master", first.trunk.branch);
            assertEquals("build.bat", first.trunk.buildScript);
            assertEquals("test.bat", first.trunk.testScript);
            assertEquals(1, first.shadows.size());
            Project.Shadow shadow = first.shadows.get(0);
            assertEquals("Cycles Test - shadow fred", shadow.displayName);
            assertEquals("fred", shadow.branch);
        }
    }

    public static ProjectList open(GlobalTime time, DataStore dataStore, DataStore statusDataStore)
    {
        return new ProjectList(dataStore, statusDataStore, time);
    }

    /**
     * Projects and statuses live in separate directories, under the names "project" and "status".
     */
    public static ProjectList open(GlobalTime time, Filename projectDir, Filename projectStatusDir)
    {
        return open(time, DataStoreInDirectory.in(projectDir, "project"), DataStoreInDirectory.in(projectStatusDir, "status"));
    }

    /**
     * Carries dirty notifications, which nothing else records.
     */
    private final Subject<ProjectDirtyNotification> _dirtyProjects = Subject.create();
    private final DataStore _projectDataStore;
    /**
     * Replays every project published so far to each new subscriber.
     */
    private final ReplaySubject<Project> _projectSubject = ReplaySubject.create();
    private final DataStore _statusDataStore;
    /**
     * Receives statuses only from setBranchStatus; records already in the status store are not
     * pushed here at construction.
     */
    private final ReplaySubject<ProjectBranchStatus> _statusSubject = ReplaySubject.create();
    private final GlobalTime _time;

    private ProjectList(DataStore dataStore, DataStore statusDataStore, GlobalTime time)
    {
        _projectDataStore = dataStore;
        _statusDataStore = statusDataStore;
        _time = time;

        // preload and raise on Observable all known projects
        Actions.Action1<Project> adjustTime = new Actions.Action1<Project>() {
            @Override
            public void run(Project project)
            {
                _time.movePast(project.time);
            }
        };

        // Each stored project moves the clock past its tick before it is published, so ticks taken
        // later are greater.
        _projectDataStore.valuesAs(Project.class).touch(adjustTime).each(new Actions.Action1<Project>() {
            @Override
            public void run(Project project)
            {
                _time.movePast(project.time);
                _projectSubject.onNext(project);
            }
        });
    }

    public void add(Project project)
    {
        // Stored under its id, so adding a project with an existing id writes to the same key, and
        // subscribers get it again through updatedProjects.
        _projectDataStore.set(project.id, project);
        _projectSubject.onNext(project);
    }

    public Observable<ProjectDirtyNotification> dirtyProjects()
    {
        // Subscribers are called on the thread pool, not on the thread that marks a project dirty.
        return _dirtyProjects.observeOn(Scheduler.threadPool);
    }

    public LinqList<Project> getAllProjects()
    {
        // Reads the store on each call, so the result includes projects added since construction.
        return _projectDataStore.valuesAs(Project.class);
    }

    public @Nullable ProjectBranchStatus getBranchStatus(Project project, String branch)
    {
        // Project 1001 and branch master give the key "1001.master"; the result is null when no
        // status was stored for that pair.
        return _statusDataStore.find(project.id + "." + branch, ProjectBranchStatus.class);
    }

    public void markDirty(String projectId)
    {
        Project project = _projectDataStore.get(projectId, Project.class);
        // the build is recorded at the ref last built, so that the next poll does not take it for a change
        ProjectBranchStatus status = getBranchStatus(project, project.trunk.branch);
        // With no recorded status, the trunk is marked dirty at an empty ref.
        markDirtyTrunk(project, status == null ? "" : status.commitRef);
    }

    public void markDirtyShadow(Project project, String shadowName, String gitRef)
    {
        _dirtyProjects.onNext(ProjectDirtyNotification.shadow(project, shadowName, gitRef));
    }

    public void markDirtyTrunk(Project project, String gitRef)
    {
        _dirtyProjects.onNext(ProjectDirtyNotification.trunk(project, gitRef));
    }

    public void setBranchStatus(Project project, String branch, String commitRef, ProjectBranchStatus.Status status)
    {
        // Each call replaces the stored record for that project and branch with one stamped with
        // the current time, then publishes it.
        ProjectBranchStatus newRecord = new ProjectBranchStatus(project.id, branch, commitRef, status, Clock.now());
        _statusDataStore.set(project.id + "." + branch, newRecord);
        _statusSubject.onNext(newRecord);
    }

    public Observable<ProjectBranchStatus> statusFor(final Project project, final String branch)
    {
        // Filters the replayed stream, so a new subscriber first gets every earlier status of this
        // branch set through this list, then later ones.
        return _statusSubject.where(new Predicate<ProjectBranchStatus>() {
            @Override
            public boolean apply(ProjectBranchStatus input)
            {
                return input.projectId.equals(project.id) && input.branch.equals(branch);
            }
        });
    }

    public GlobalTime time()
    {
        return _time;
    }

    public Observable<Project> updatedProjects()
    {
        // Subscribers get every project already published, then each later add.
        return _projectSubject;
    }
}
