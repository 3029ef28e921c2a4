/*
 * Turns a throwable into text, either as a one-line chain of causes or as the full printed stack
 * trace.
 */
package im.common;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ThrowableEx
{
	/** The throwable and each of its causes, one after the other. */
	public static String longMessage(Throwable error)
	{
		StringBuilder message = new StringBuilder(error.toString());
		// Stops at the end of the chain or when a cause points back to the first throwable. An
		// error A caused by B gives "A; caused by B".
		for (Throwable cause = error.getCause(); cause != null && cause != error; cause = cause.getCause())
			message.append("; caused by ").append(cause);
		return Ensure.notNull(message.toString());
	}

	public static String stackTrace(Throwable error)
	{
		StringWriter writer = new StringWriter();
		error.printStackTrace(new PrintWriter(writer));
		return Ensure.notNull(writer.toString());
	}

	private ThrowableEx() {}
}
