/*
 * Runs the Cycles program as a separate Java process, using this JVM's java binary and class path,
 * and checks it only from outside. One test waits until the server answers on a free port, checks
 * the data folders and log it wrote, asks it over HTTP to stop and expects exit code 0. The other
 * passes each bad flag alone and expects exit code 1, with the flag and the usage text in the
 * output.
 */
package im.apps.cycles;

import im.common.Threads;
import im.common.io.Filename;
import im.common.io.Sockets;
import im.common.io.Streams;
import im.common.io.Web;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CyclesTests extends TestBase
{
	private static Process start(String... args) throws Exception
	{
		List<String> command = new ArrayList<String>(Arrays.asList(
			System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), Cycles.class.getName()));
		command.addAll(Arrays.asList(args));
		// Standard error is merged into standard output, so the one stream read by the flag test
		// also holds the error and usage lines written to System.err.
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	@Test(timeout = 60000)
	public void testStartsServesAndStopsWithExitCodeZero() throws Exception
	{
		try (TemporaryDirectory temp = TemporaryDirectory.create())
		{
			int port = Sockets.freePort();
			Filename data = temp.path().slash("data");
			Process cycles = start("--data=" + data.value(), "--port=" + port, "--name=tried");

			String page = null;
			// The port is free before the child listens, so reads throw until the server is up;
			// polling every 200 ms is bounded only by the 60 second test timeout.
			while (page == null)
			{
				try
				{
					page = Web.readUrlSync(Web.makeUrl("http://localhost:" + port + "/"));
				}
				catch (RuntimeException notYet)
				{
					Threads.sleep(200);
				}
			}
			assertStartsWith("<html>", page);
			assertTrue(data.slash("projects").isDirectory());
			assertContains("host and domain name is", data.slash("logs").slash("cycles.log").read());

			// The stop request is what lets the child exit, so waitFor below can return true
			// within 30 seconds.
			Web.readUrlSync(Web.makeUrl("http://localhost:" + port + "/stopServer"));
			assertTrue(cycles.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, cycles.exitValue());
		}
	}

	@Test(timeout = 60000)
	public void testWrongFlagsShowTheFlagsAndExitWithOne() throws Exception
	{
		// The first value fails integer parsing for a known flag and the second names no flag at
		// all; both must end in exit code 1 with the usage text.
		for (String wrong : new String[] { "--port=eighty", "--colour=blue" })
		{
			Process cycles = start(wrong);
			// The output is read before waitFor, so the child can write its error and usage text
			// without the test waiting on it first.
			String output = Streams.captureString(cycles.getInputStream());
			assertEquals(1, cycles.waitFor());
			assertContains(wrong, output);
			assertContains("--port=... the port to listen on", output);
		}
	}
}
