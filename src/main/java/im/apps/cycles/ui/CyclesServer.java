/*
 * Hosts the Cycles web interface and its REST routes on one port. The client files are served at
 * the root, and live updates, job log tails, rebuild requests, a stop command and a notify sink
 * each get their own path. The handlers share the project list, job list and controller passed in,
 * so requests act on the running system. Closing the server frees the port.
 */
package im.apps.cycles.ui;

import im.apps.cycles.business.CyclesController;
import im.apps.cycles.data.JobsList;
import im.apps.cycles.data.ProjectList;
import im.common.Disposable;
import im.common.Ensure;
import im.common.Result;
import im.common.io.Sockets;
import im.common.io.Web;
import im.common.logs.Log;
import im.common.logs.Logger;
import im.common.rest.RestConnection;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.rest.RestServer;
import im.common.testing.TestBase;

import java.net.URL;

import javax.annotation.Nullable;

import org.junit.Test;

public class CyclesServer implements Disposable {

	public static class Config {
		@Nullable
		String name;
		@Nullable
		Integer port;
	}

	public static class Testing {
		/**
		 * Binds a free port, so several test servers can run side by side.
		 */
		public static CyclesServer create() {
			return CyclesServer.start(Sockets.freePort(), "testing server", Ensure.notNull(CyclesController.Testing.create()),
					Ensure.notNull(ProjectList.Testing.create()), Ensure.notNull(JobsList.Testing.create()));
		}
	}

	public static class Tests extends TestBase {
		@Test
		public void testmainPage() {
			try (CyclesServer server = Testing.create()) {
				String result = Web.readUrlSync(server.root());
				assertStartsWith("<html>", result);
				assertEndsWith("</html>", result);
			}
		}
	}

	public static CyclesServer start(int port, String name, CyclesController controller, ProjectList projects, JobsList jobs) {
		return new CyclesServer(port, name, controller, projects, jobs);
	}

	private final Logger _log = Log.loggerFor("rest");
	private final RestServer _server;

	/**
	 * Routes are registered right after the port is bound, so requests that come in before the
	 * constructor returns may find no handler.
	 */
	public CyclesServer(int port, String name, final CyclesController controller, ProjectList projects, JobsList jobs) {
		_server = RestServer.onPort(port);
		_log.info("listening on port " + port);
		ClientFileProvider ui = ClientFileProvider.create();
		_server.add("/", ui);
		_server.add("/update", UpdateServer.create(controller.time(), ServerInfo.create("hello"), jobs, projects));
		// Job logs are served from the configured log directory, so /log/<job id>.html resolves to
		// a file in that directory.
		_server.add("/log", FileTailer.expose(controller.configuration.jobLogsDir));
		_server.add("/rebuild", CommandRebuild.create(projects));
		// Stops the whole controller, not only the web server, which ends loops waiting on the
		// controller.
		_server.add("/stopServer", new RestHandler() {
			@Override
			public RestResult handle(RestConnection connection) {
				controller.stop();
				return connection.sendResult(Result.success());
			}
		});
		// Logs any posted body and always replies with success.
		_server.add("/notify", new RestHandler() {
			@Override
			public RestResult handle(RestConnection connection) {
				_log.info("Received POST data:\n" + connection.post());
				return connection.sendResult(Result.success());
			}
		});
	}

	@Override
	public void close() {
		_server.close();
	}

	public URL root() {
		return _server.url("/");
	}

	public URL url(String path) {
		return _server.url(path);
	}
}
