/*
 * Makes a fresh random id from a version 4 UUID, 36 characters with hyphens.
 */
package im.common;

import java.util.UUID;

public final class Unique
{
	public static String id()
	{
		return Ensure.notNull(UUID.randomUUID().toString());
	}

	private Unique() {}
}
