/*
 * Submits six jobs alternating between projects a and b to a JobManager of five threads ruled by
 * CyclesJob.Compatibility. Each job records, under one lock, the most jobs seen running for its
 * project and in total, then holds its slot for 300 ms. With five threads free, only the
 * compatibility rule can keep the totals down to one per project and two overall.
 */
package im.apps.cycles.jobs;

import im.common.Threads;
import im.common.jobs.JobManager;
import im.common.testing.TestBase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class CyclesJobTests extends TestBase {
  @Test(timeout = 60000)
  public void testJobsOfOneProjectNeverRunAtOnce() {
    final Map<String, AtomicInteger> running = new ConcurrentHashMap<String, AtomicInteger>();
    final AtomicInteger mostAtOnce = new AtomicInteger();
    final AtomicInteger mostOfOneProject = new AtomicInteger();
    running.put("a", new AtomicInteger());
    running.put("b", new AtomicInteger());
    JobManager<CyclesJob> manager = JobManager.start(5, new CyclesJob.Compatibility());
    for (int i = 0; i < 6; i++) {
      // Even i go to project a and odd i to b, three jobs each.
      final String project = i % 2 == 0 ? "a" : "b";
      final String id = "job " + i;
      manager.submit(new CyclesJob(project) {
        @Override
        public String id() {
          return id;
        }

        @Override
        public int priority() {
          return 1;
        }

        @Override
        public void run() {
          // The increment and both maxima are updated under one lock, so no job reads the other
          // project's count halfway; the decrement needs no lock as each counter is atomic.
          synchronized (running) {
            mostOfOneProject.set(Math.max(mostOfOneProject.get(), running.get(project).incrementAndGet()));
            mostAtOnce.set(Math.max(mostAtOnce.get(), running.get("a").get() + running.get("b").get()));
          }
          Threads.sleep(300);
          running.get(project).decrementAndGet();
        }
      });
    }
    // Blocks until all six jobs are done, so the maxima are final when read.
    manager.shutdownWhenAllDone();

    assertEquals(1, mostOfOneProject.get());
    // Two at once shows the projects did overlap, while the rule kept each project to one.
    assertEquals(2, mostAtOnce.get());
  }
}
