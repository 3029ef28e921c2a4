/*
 * Serves a file from one fixed directory, starting at an optional position given in bytes, so a
 * client can fetch only what has been added since its last read. The last segment of the request
 * URL names the file, and the optional "start" query value gives the offset, which defaults to 0.
 * The nested test environment mounts a tailer over a temporary directory at /fred and closes both
 * the server and the directory together.
 */
package im.apps.cycles.ui;

import im.common.Disposable;
import im.common.ProgramError;
import im.common.io.Filename;
import im.common.io.Web;
import im.common.logs.Log;
import im.common.logs.Logger;
import im.common.rest.RestConnection;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.rest.RestServer;
import im.common.rest.RestUrl;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import org.junit.Test;

public class FileTailer implements RestHandler {

	public static class Testing {
		public static class TestEnvironment implements Disposable {
			public final TemporaryDirectory directory;

			public final RestServer server;

			public TestEnvironment(TemporaryDirectory directory, RestServer server) {
				this.directory = directory;
				this.server = server;
			}

			@Override
			public void close() {
				// The server is closed before its directory is removed.
				this.server.close();
				this.directory.close();
			}
		}

		/**
		 * The arguments are given in pairs of file name and content, as in "blah" with "small
		 * stinking bananas".
		 */
		public static TestEnvironment createWith(String... files) {
			TemporaryDirectory directory = TemporaryDirectory.createWith(files);
			RestServer server = RestServer.Testing.create();
			server.add("/fred", new FileTailer(directory.path()));
			return new TestEnvironment(directory, server);
		}
	}

	public static class Tests extends TestBase {

		@Test
		public void testpartialFile() {
			try (Testing.TestEnvironment server = Testing.createWith("blah", "small stinking bananas")) {
				// Starting at 6 skips "small " (six characters), leaving "stinking bananas".
				String result = Web.readUrlSync(server.server.url("fred/blah?start=6"));
				assertEquals("stinking bananas", result);
			}
		}

		@Test
		public void testsendingEndOfFile() {
			try (Testing.TestEnvironment server = Testing.createWith("blah", "small stinking bananas")) {
				// The content is 22 characters long, so starting at 22 yields an empty body rather
				// than an error.
				String result = Web.readUrlSync(server.server.url("fred/blah?start=22"));
				assertEquals("", result);
			}
		}

		@Test
		public void testSimpleFile() {
			try (Testing.TestEnvironment server = Testing.createWith("blah", "small stinking bananas")) {
				String result = Web.readUrlSync(server.server.url("fred/blah"));
				assertEquals("small stinking bananas", result);
			}
		}
	}

	public static RestHandler expose(Filename path) {
		return new FileTailer(path);
	}

	private final Logger _log = Log.loggerFor("rest");
	private final Filename _dir;

	private FileTailer(Filename dir) {
		_dir = dir;
	}

	@Override
	public RestResult handle(RestConnection connection) {
		try {
			RestUrl url = connection.url();
			String filename = url.filename();
			_log.info("Filetailer request for " + filename);
			// Without a start value the whole file is sent.
			int startPosition = url.optionalInt("start", 0);
			Filename file = _dir.slash(filename);

			// Missing paths and directories both give a not-found reply.
			if (file.isFile())
				return connection.sendFile(file, startPosition);
			else
				return connection.fileNotFound();
		} catch (Exception theException) {
			// Any failure, checked exceptions included, is rethrown as a ProgramError.
			throw ProgramError.insteadOf(theException);
		}
	}

}
