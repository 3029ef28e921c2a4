/*
 * Checks that dots in folder names are not taken as an extension, and that an unflushable write
 * fails.
 */
package im.common.io;

import im.common.ProgramError;
import im.common.testing.TestBase;

import org.junit.Test;

public class FilenameTests extends TestBase
{
	@Test
	public void testAFileWithoutExtensionInADottedFolderHasNone()
	{
		assertEquals("", Filename.from("my.project/green").extension());
	}

	@Test(expected = ProgramError.class)
	public void testAWriteThatCannotBeFlushedFails()
	{
		// On Linux, /dev/full opens, but every write fails with no space left.
		Filename.from("/dev/full").write("fugly");
	}
}
