/*
 * Joins the items with ", ", turning each into text with Safe.string, so items shown as a and b
 * give "a, b" and an empty iterable gives "".
 */
package im.common.collections;

import im.common.Safe;

public final class IterableEx
{
	public static String toString(Iterable<?> items)
	{
		StringBuilder result = new StringBuilder();
		// The separator is chosen by whether anything has been written yet, so an item that
		// renders empty at the front adds no separator before the next.
		for (Object item : items)
			result.append(result.length() == 0 ? "" : ", ").append(Safe.string(item));
		return result.toString();
	}

	private IterableEx() {}
}
