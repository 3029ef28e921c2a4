/*
 * Answers questions about the local machine and JVM from the network, the JVM's start arguments
 * and system properties.
 */
package im.common;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;

/** Facts about the machine and the process we run in. */
public final class Habitat
{
	public static String fullDomainName()
	{
		try
		{
			// A failed lookup becomes a ProgramError, so callers see one unchecked type.
			return Ensure.notNull(InetAddress.getLocalHost().getCanonicalHostName());
		}
		catch (Exception theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	public static boolean isUnderDebugger()
	{
		// A debugger attaches through the jdwp agent, whose option then appears among the JVM's
		// input arguments.
		return ManagementFactory.getRuntimeMXBean().getInputArguments().toString().contains("-agentlib:jdwp");
	}

	public static boolean isWindows()
	{
		return System.getProperty("os.name", "").startsWith("Windows");
	}

	private Habitat() {}
}
