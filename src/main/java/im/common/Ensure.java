/*
 * Null checks that throw ProgramError instead of passing null on; the second form names the value,
 * so notNull("config", null) fails with "config is null".
 */
package im.common;

import javax.annotation.Nullable;

public final class Ensure
{
	public static <T> T notNull(@Nullable T value)
	{
		if (value == null)
			throw ProgramError.withMessage("Unexpected null value");
		return value;
	}

	public static <T> T notNull(String name, @Nullable T value)
	{
		if (value == null)
			throw ProgramError.withMessage(name + " is null");
		return value;
	}

	private Ensure() {}
}
