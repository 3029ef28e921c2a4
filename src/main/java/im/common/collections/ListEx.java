/*
 * Makes new, growable ArrayLists: empty, from given items, or from any Iterable.
 */
package im.common.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ListEx
{
	public static <T> List<T> empty()
	{
		return new ArrayList<T>();
	}

	@SafeVarargs
	public static <T> List<T> from(T... items)
	{
		// Copied because the list from Arrays.asList has a fixed size.
		return new ArrayList<T>(Arrays.asList(items));
	}

	public static <T> List<T> toList(Iterable<T> items)
	{
		List<T> result = new ArrayList<T>();
		for (T item : items)
			result.add(item);
		return result;
	}

	private ListEx() {}
}
