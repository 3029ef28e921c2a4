/*
 * Checks CyclesConfiguration.create: it makes its working folders under the data directory, keeps
 * a jobs directory given elsewhere, and reports a plain file where a directory is wanted as a
 * failed result rather than an exception.
 */
package im.apps.cycles.business;

import im.common.ValueResult;
import im.common.io.Filename;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import org.junit.Test;

public class CyclesConfigurationTests extends TestBase
{
	@Test
	public void testFoldersAreMadeUnderTheDataDirectoryUnlessGiven()
	{
		try (TemporaryDirectory temp = TemporaryDirectory.create())
		{
			Filename data = temp.path().slash("data");
			String jobs = temp.path().slash("elsewhere").value();
			// The third argument becomes jobsDir and the last becomes publicLogHost, as the
			// assertions below show; value() unwraps the successful result.
			CyclesConfiguration config = CyclesConfiguration.create(data.value(), null, jobs, "", null, null, null, 8080, "", "logs.example").value();

			assertEquals(jobs, config.jobsDir.value());
			assertTrue(config.jobsDir.isDirectory());
			for (String folder : new String[] { "logs", "joblogs", "local", "projects", "status", "archive" })
				assertTrue(folder, data.slash(folder).isDirectory());
			assertEquals("logs.example", config.publicLogHost);
			assertFalse(config.name.isEmpty());
		}
	}

	@Test
	public void testADirectoryThatIsAFileFails()
	{
		try (TemporaryDirectory temp = TemporaryDirectory.create())
		{
			temp.write("taken", "a file");
			// The sixth argument names the file written just above, so create must return a
			// failure whose message says that path is a file.
			ValueResult<CyclesConfiguration> result = CyclesConfiguration.create(temp.path().value(), null, null, null, null, temp.path().slash("taken").value(), null, 0, null, null);

			assertTrue(result.failed());
			assertContains("taken is a file", result.errorMessage());
		}
	}
}
