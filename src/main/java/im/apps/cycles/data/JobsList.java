/*
 * Keeps the server's build jobs as an in-memory list backed by a DataStore. Each change to a job
 * (start, new step, finish) removes its entry and appends a new version with the same id and a
 * fresh tick from the shared GlobalTime. Every version is written to the store under the job id,
 * and the constructor reloads those records, moving the clock and the id counter past them.
 * Readers call jobsSince with a tick to get only versions recorded after it, snapshot for a copy
 * of all entries, or latest for the newest. All access to the list and the id counter goes through
 * one lock object.
 */
package im.apps.cycles.data;

import im.apps.cycles.business.CyclesController;
import im.apps.cycles.business.GlobalTime;
import im.apps.cycles.business.JobStarter;
import im.apps.cycles.ui.CommandList;
import im.common.Ensure;
import im.common.NonNullByDefault;
import im.common.ProgramError;
import im.common.datastore.DataStore;
import im.common.datastore.DataStoreInDirectory;
import im.common.datastore.DataStoreInMemoryJson;
import im.common.functions.Actions;
import im.common.functions.Functions;
import im.common.io.Filename;
import im.common.json.Json;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;
import im.common.time.Clock;
import im.common.time.DateTime;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.junit.Test;

public class JobsList
{
    /**
     * One recorded version of a job. Whether started and finished are null or set tells if it is
     * waiting, running or done. The commands are the UI actions built for this version from its
     * id.
     */
    public class Entry
    {
        public final DateTime added;
        public @Nullable List<CommandList.Command> commands;
        public final @Nullable DateTime finished;
        /**
         * Job number shared by every version of one job, and the key that version is stored under.
         */
        public final int id;
        public final String name;
        private final String projectId;
        public final @Nullable DateTime started;
        public final String step;
        /**
         * Copied from the previous version by start and startStep; only finish sets a new value.
         */
        public boolean successful;
        /**
         * The GlobalTime tick at which this version was added, not a duration; jobsSince and
         * latest compare it.
         */
        public final int time;

        public Entry(int tick, int id, String projectId,
                String name, DateTime added, @Nullable DateTime started,
                @Nullable DateTime finished, String step, boolean successful, @Nullable List<CommandList.Command> commands)
        {
            this.time = tick;
            this.id = id;
            this.projectId = projectId;
            this.name = name;
            this.added = added;
            this.started = started;
            this.finished = finished;
            this.step = step;
            this.successful = successful;
            this.commands = commands;
        }

        public String toJson()
        {
            // testToJson checks that a waiting entry's output has no "started" text, since its
            // started field is null.
            return Json.encode(this);
        }

        @Override
        public String toString()
        {
            // This is what the %s in the error messages of start and finish shows.
            return name;
        }
    }

    /**
     * Helpers that fill a list with sample jobs; addJobTo and addWaitingTo take the next id from
     * the list's counter.
     */
    public static @NonNullByDefault class Testing
    {
        public static Entry addJobTo(JobsList list)
        {
            // Records, in one call and without going through start and finish, a job added 300
            // seconds ago, started 200 seconds ago and finished 100 seconds ago.
            return list.add("testJob", "1", Clock.secondsAgo(300), Clock.secondsAgo(200), Clock.secondsAgo(100), "finished", true, new Functions.Func1<Integer, List<CommandList.Command>>() {
                @Override
                public CommandList apply(Integer input)
                {
                    return CommandList.empty().plusServer("cancel job", "/cancel/" + input);
                }
            });
        }

        public static Entry addWaitingTo(JobsList list)
        {
            return list.add("testJob", "1", Clock.secondsAgo(300), null, null, "waiting", true, new Functions.Func1<Integer, List<CommandList.Command>>() {
                @Override
                public List<CommandList.Command> apply(Integer input)
                {
                    return CommandList.empty().plusServer("cancel", "/cancel/" + input);
                }
            });
        }

        public static JobsList create()
        {
            return create(GlobalTime.create());
        }

        public static JobsList create(CyclesController controller)
        {
            return create(controller.time());
        }

        /**
         * The three sample jobs cover each state, completed, running and waiting, which
         * testTestJobsList looks for; each takes the next tick in that order.
         */
        public static JobsList create(GlobalTime time)
        {
            Functions.Func1<Integer, List<CommandList.Command>> commands = new Functions.Func1<Integer, List<CommandList.Command>>() {

                @Override
                public List<CommandList.Command> apply(Integer input)
                {
                    return CommandList.empty();
                }
            };

            JobsList list = new JobsList(DataStoreInMemoryJson.create(), time);
            list.add("something completed", "1", Clock.secondsAgo(1000), Clock.secondsAgo(400), Clock.secondsAgo(200), "finished", true, commands);
            list.add("something in progress", "1", Clock.secondsAgo(600), Clock.secondsAgo(500), null, "running", true, commands);
            list.add("something waiting", "1", Clock.secondsAgo(200), null, null, "waiting", true, commands);
            return list;
        }
    }

    public static class Tests extends TestBase
    {
        @Test
        public void testJobsSinceTime()
        {
            JobsList list = Testing.create();

            // Read before the new job is added, so only that job's tick is greater and jobsSince
            // returns exactly one entry.
            int time = list.currentTime();

            Testing.addJobTo(list);

            List<Entry> jobs = list.jobsSince(time);
            assertEquals(1, jobs.size());
        }

        @Test
        public void testJsonList()
        {
            JobsList list = Testing.create();
            String changes = Json.encode(list.jobsSince(0));
            System.out.println(changes);
            assertStartsWith("[", changes);
        }

        @Test
        public void testPersistence()
        {
            try (TemporaryDirectory temp = TemporaryDirectory.create())
            {
                JobsList jobs = JobsList.open(GlobalTime.create(), temp.path());
                Testing.addJobTo(jobs);

                // A second list opened on the same directory reloads the one job the first list
                // stored.
                JobsList later = JobsList.open(GlobalTime.create(), temp.path());
                assertEquals(1, later.count());
            }
        }

        @Test
        public void testTestJobsList()
        {
            JobsList list = Testing.create();

            boolean completed = false;
            boolean waiting = false;
            boolean inprogress = false;

            for (Entry job : list.snapshot())
            {
                if (job.started == null)
                    waiting = true;
                else if (job.finished == null)
                    inprogress = true;
                else
                    completed = true;
            }

            assertTrue("check found waiting", waiting);
            assertTrue("check found completed", completed);
            assertTrue("check found in progress", inprogress);
        }

        @Test
        public void testToJson()
        {
            JobsList list = Testing.create();

            Entry started = Testing.addJobTo(list);
            assertContains("started", started.toJson());

            Entry waiting = Testing.addWaitingTo(list);
            assertDoesNotContain("started", waiting.toJson());

            System.out.println(started.toJson());
        }

        @Test
        public void testUpdatingAJob()
        {
            JobsList list = Testing.create();
            Entry original = Testing.addWaitingTo(list);
            int count = list.snapshot().size();
            // start replaces the waiting entry rather than adding another, so the count stays the
            // same and only the new version is listed.
            Entry started = list.start(original);
            List<Entry> newList = list.snapshot();
            assertEquals(count, newList.size());
            assertContains(started, newList);
            assertDoesNotContain(original, newList);
        }
    }

    /**
     * Builds the viewer link for a job's log; for id 5 and name "build" it gives
     * "/viewer.html?path=/log/5.html&title=5+-+build", with the title URL-encoded.
     */
    public static String logUrl(int id, String name)
    {
        return "/viewer.html?path=/log/" + id + ".html&title=" + URLEncoder.encode(id + " - " + name, StandardCharsets.UTF_8);
    }

    /**
     * Jobs are kept in the given directory under the name "jobs"; loading moves the clock past
     * every stored tick.
     */
    public static JobsList open(GlobalTime time, Filename jobsDir)
    {
        return new JobsList(DataStoreInDirectory.in(jobsDir, "jobs"), time);
    }

    /**
     * Guards _underlying and _nextJobNumber. Java monitors are reentrant, so public methods that
     * hold it can still call add.
     */
    private final Object _lockObject = new Object();
    /**
     * Id for the next brand-new job. It starts at 1, and after loading it is one above the highest
     * stored id, so stored ids 3 and 7 give 8.
     */
    private int _nextJobNumber;

    private final DataStore _store;

    private final GlobalTime _time;

    /**
     * Holds the current version of each job, in the order of their last change, because every
     * update removes the entry and re-appends it.
     */
    private List<Entry> _underlying;

    private JobsList(DataStore store, final GlobalTime time)
    {
        synchronized (_lockObject)
        {
            _store = store;
            _time = time;

            _underlying = new ArrayList<Entry>();

            _nextJobNumber = 1;

            // reload stored jobs, moving the clock and the job counter past them
            store.valuesAs(Entry.class).each(new Actions.Action1<Entry>() {
                @Override
                public void run(Entry job)
                {
                    time.movePast(job.time);
                    _nextJobNumber = Math.max(job.id + 1, _nextJobNumber);
                    _underlying.add(job);
                }
            });
        }
    }

    /**
     * Central writer. It takes a fresh tick and builds the commands from the job number so their
     * URLs can name it. It then appends the entry and stores it under its id, the key every later
     * version of the same job reuses. Callers replacing an entry remove the old one first.
     */
    private Entry add(String name,
            int jobNumber,
            String projectId,
            DateTime added, @Nullable DateTime started,
            @Nullable DateTime finished,
            String step,
            boolean success,
            Functions.Func1<Integer, List<CommandList.Command>> commands)
    {
        synchronized (_lockObject)
        {
            Entry job = new Entry(_time.tick(), jobNumber, projectId, name, added, started, finished, step, success, commands.apply(jobNumber));
            _underlying.add(job);
            _store.set(job.id, job);
            return job;
        }
    }

    /**
     * Queues a new job: waiting, with no start or finish time, marked successful until finished,
     * and a single cancel command whose URL holds the new id.
     */
    public Entry add(final String name, String projectId)
    {
        return add(name, projectId,
                Clock.now(),
                null,
                null,
                "waiting",
                true,
                new Functions.Func1<Integer, List<CommandList.Command>>() {

            @Override
            public List<CommandList.Command> apply(Integer jobid)
            {
                return CommandList.empty().plusServer("cancel this job", "/cancel/" + jobid);
            }

        });
    }

    /**
     * Takes the next id inside the lock, so two concurrent adds never share one.
     */
    private Entry add(
            final String name, String projectId, DateTime added, @Nullable DateTime started, @Nullable DateTime finished, String step, final boolean success,
            Functions.Func1<Integer, List<CommandList.Command>> commands)
    {
        synchronized (_lockObject)
        {
            return add(name, _nextJobNumber++, projectId, added, started, finished, step, success, commands);
        }
    }

    public int count()
    {
        synchronized (_lockObject)
        {
            return _underlying.size();
        }
    }

    /**
     * Reads the clock without adding an entry; passing this value to jobsSince later returns only
     * the versions recorded after this call.
     */
    public int currentTime()
    {
        return _time.peek();
    }

    /**
     * Only a running job can be finished: it must have a start time and no finish time, and both
     * checks happen before the lock is taken. The new version has the current finish time, step
     * "finished", the given success, and commands to view the log and rebuild the project.
     */
    public Entry finish(final Entry original, final boolean success)
    {
        if (original.finished != null)
            throw ProgramError.withMessage("Entry %s was already finished", original);

        if (original.started == null)
            throw ProgramError.withMessage("Entry %s has not been started", original);

        synchronized (_lockObject)
        {
            _underlying.remove(original);
            return add(
                    original.name,
                    original.id,
                    original.projectId,
                    original.added,
                    original.started,
                    Clock.now(),
                    "finished",
                    success,
                    new Functions.Func1<Integer, List<CommandList.Command>>() {
                        @Override
                        public CommandList apply(Integer input)
                        {
                            return CommandList.empty()
                                    .plusView("View log", logUrl(input, original.name))
                                    .plusServer("rebuild", "/rebuild/" + original.projectId);
                        }
                    }
            );
        }
    }

    /**
     * The comparison is strictly greater, so a poller passing the tick of the last entry it saw
     * gets only newer ones: with ticks 4, 5 and 6, jobsSince(5) returns the entry at 6. The copy
     * is built under the lock and belongs to the caller.
     */
    public List<Entry> jobsSince(int time)
    {
        List<Entry> result = new ArrayList<Entry>();
        synchronized (_lockObject)
        {
            for (Entry entry : _underlying)
                if (entry.time > time)
                    result.add(entry);
        }
        return result;
    }

    /**
     * Picks the entry with the highest tick. On a tie the first in the list wins, because only a
     * strictly greater tick replaces the current choice.
     */
    public Entry latest()
    {
        synchronized (_lockObject)
        {
            int bestTime = 0;
            Entry bestValue = null;

            for (Entry entry : _underlying)
            {
                int entryTime = entry.time;
                if (entryTime > bestTime)
                {
                    bestTime = entryTime;
                    bestValue = entry;
                }
            }

            // An empty list, or one where no tick is above zero, ends here with an error.
            if (bestValue == null)
                throw ProgramError.withMessage("no jobs were found");

            return bestValue;
        }
    }

    public void restartAnythingThatWasInProgress(JobStarter starter)
    {
        // a job that was waiting or running when the server stopped is closed as failed, and its project built again
        Set<String> projectIds = new LinkedHashSet<String>();
        // Iterates over a copy, because start and finish remove entries from the live list and
        // append to it.
        for (Entry job : snapshot())
        {
            if (job.finished != null)
                continue;

            // A waiting job is started first, since finish refuses an entry without a start time.
            finish(job.started == null ? start(job) : job, false);
            // The set drops duplicates and keeps first-seen order, so each project is rebuilt once
            // even when it has several open jobs.
            projectIds.add(job.projectId);
        }

        // Rebuilds begin only after every open job has been closed.
        for (String projectId : projectIds)
            starter.rebuild(projectId);
    }

    /**
     * Returns a copy, so callers can iterate while other threads, or their own calls, change the
     * list.
     */
    public List<Entry> snapshot()
    {
        synchronized (_lockObject)
        {
            return new ArrayList<Entry>(_underlying);
        }
    }

    /**
     * A job can be started only once, and unlike finish this method does not check finished. The
     * new version has the current start time, step "started", the old success flag, and commands
     * to cancel and to view the log.
     */
    public Entry start(final Entry original)
    {
        if (original.started != null)
            throw ProgramError.withMessage("Entry %s was already started", original);

        synchronized (_lockObject)
        {
            _underlying.remove(original);
            return add(
                    original.name,
                    original.id,
                    original.projectId,
                    original.added,
                    Clock.now(),
                    original.finished,
                    "started",
                    original.successful,
                    new Functions.Func1<Integer, List<CommandList.Command>>() {
                        @Override
                        public CommandList apply(Integer input)
                        {
                            return CommandList.empty()
                                    .plusServer("cancel job", "/cancel/" + input)
                                    .plusView("view log", logUrl(input, original.name));
                        }
                    }
            );
        }
    }

    /**
     * Replaces the entry with one that differs only in step name and tick. It checks no state, so
     * it also accepts waiting or finished entries.
     */
    public Entry startStep(final Entry original, String stepName)
    {
        synchronized (_lockObject)
        {
            _underlying.remove(original);

            // the new step keeps the commands of the original entry
            return add(original.name, original.id, original.projectId, original.added, original.started, original.finished, stepName, original.successful,
                    new Functions.Func1<Integer, List<CommandList.Command>>() {
                        @Override
                        public List<CommandList.Command> apply(Integer input)
                        {
                            return Ensure.notNull(original.commands);
                        }
            });
        }
    }

    public GlobalTime time()
    {
        return _time;
    }
}
