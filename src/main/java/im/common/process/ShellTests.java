/*
 * Checks both paths in Shell.execute: a command line split into arguments, and a script path that
 * holds a space, run whole.
 */
package im.common.process;

import im.common.io.Filename;
import im.common.testing.TemporaryDirectory;
import im.common.testing.TestBase;

import org.junit.Test;

public class ShellTests extends TestBase
{
	@Test
	public void testACommandLineRunsWithItsArguments()
	{
		final StringBuilder stdout = new StringBuilder();
		// echo joins its arguments with one space, and lines arrive without terminators, so the
		// expected output is exactly "hello there".
		ShellOutput output = Shell.execute("echo hello there");
		int exitCode = output.waitForCompletion(new ShellOutputListener()
		{
			public void onStderr(String data) {}
			public void onStdout(String data)
			{
				stdout.append(data);
			}
			public void onTerminate(int exitCode) {}
		});
		assertFalse(output.toString(), output.wasException());
		assertEquals(0, exitCode);
		assertEquals("hello there", stdout.toString());
	}

	@Test
	public void testAScriptInAFolderWithASpaceRuns()
	{
		try (TemporaryDirectory temp = TemporaryDirectory.create())
		{
			// The folder name puts a space in the path, which splitting would break into two
			// arguments.
			Filename script = temp.path().slash("my builds").ensureDirectory().slash("build.sh");
			script.write("#!/bin/sh\nexit 3\n");
			script.makeExecutable();
			ShellOutput output = Shell.execute(script.value());
			// Exit code 3 comes only from the script, so it shows that the script itself ran.
			assertEquals(output.toString(), 3, output.waitForCompletion(new ShellOutputListener()
			{
				public void onStderr(String data) {}
				public void onStdout(String data) {}
				public void onTerminate(int exitCode) {}
			}));
		}
	}
}
