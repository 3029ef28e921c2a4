/*
 * Runs the web UI on a fixed port with test controller, project and job lists, for poking at it by
 * hand. Until the controller is stopped, it adds a new job every five seconds.
 */
package im.apps.cycles.testing;

import im.apps.cycles.business.CyclesController;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.apps.cycles.ui.CyclesServer;
import im.common.Ensure;
import im.common.Result;
import im.common.Threads;
import im.common.applications.Application;

public class CyclesUiTest extends Application {

	public static void main(String[] args) {
		start(new CyclesUiTest(), Ensure.notNull(args));
	}

	@Override
	public Result execute() {
		CyclesController controller = CyclesController.Testing.create();
		JobsList jobsList = JobsList.Testing.create(controller);
		CyclesServer.start(2609, "Mucking around", controller, Ensure.notNull(ProjectList.Testing.create(controller.time())),
				jobsList);
		System.out.println("time is now " + controller.time().peek());
		int count = 0;
		// Adds jobs named blah0, blah1 and so on, one per five-second sleep. The loop ends only
		// once the controller reports it has stopped, for example through the /stopServer route.
		while (controller.isNotStopped()) {
			Threads.sleep(5000);
			jobsList.add("blah" + count, "1");
			++count;
		}
		return Result.success();
	}
}
