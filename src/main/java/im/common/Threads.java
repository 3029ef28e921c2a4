/*
 * Sleeps for the given milliseconds, turning an interruption into a ProgramError.
 */
package im.common;

public final class Threads
{
	public static void sleep(long milliseconds)
	{
		try
		{
			Thread.sleep(milliseconds);
		}
		catch (InterruptedException theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	private Threads() {}
}
