/*
 * Wraps String.format and toString so that their results pass through Ensure.notNull.
 */
package im.common;

import javax.annotation.Nullable;

/** Null-safe forms of everyday calls. */
public final class Safe
{
	public static String format(String format, Object... args)
	{
		return Ensure.notNull(String.format(format, args));
	}

	public static String string(@Nullable Object value)
	{
		// A null value prints as the text "null".
		return value == null ? "null" : Ensure.notNull(value.toString());
	}

	private Safe() {}
}
