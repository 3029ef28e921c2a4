/*
 * Returns the array as a fixed-size list view from Arrays.asList, not a copy.
 */
package im.common.collections;

import java.util.Arrays;

public final class ArrayEx
{
	public static <T> Iterable<T> toIterable(T[] items)
	{
		return Arrays.asList(items);
	}

	private ArrayEx() {}
}
