/*
 * Wraps any failure in one unchecked type, so code can throw it from anywhere and catch it as a
 * single kind.
 */
package im.common;

/** A fault in the program, as opposed to a failure that a Result reports. */
public class ProgramError extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public static ProgramError insteadOf(Throwable cause)
	{
		// An error that already is a ProgramError comes back as it is rather than wrapped again.
		if (cause instanceof ProgramError)
			return (ProgramError) cause;
		// The message lists the cause and each of its own causes, as built by
		// ThrowableEx.longMessage.
		return new ProgramError(ThrowableEx.longMessage(cause), cause);
	}

	public static ProgramError notImplementedYet()
	{
		return new ProgramError("Not implemented yet", null);
	}

	public static ProgramError withMessage(String message)
	{
		return new ProgramError(message, null);
	}

	public static ProgramError withMessage(String format, Object... args)
	{
		return new ProgramError(Safe.format(format, args), null);
	}

	private ProgramError(String message, Throwable cause)
	{
		super(message, cause);
	}
}
