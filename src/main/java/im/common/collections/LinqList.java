/*
 * Wraps a List it owns. The factories copy their input and select builds a new list eagerly, so a
 * LinqList never shares its list with a caller.
 */
package im.common.collections;

import im.common.functions.Actions;
import im.common.functions.Functions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/** A list with a few query operations over it. */
public class LinqList<T> implements Iterable<T>
{
	public static <T> LinqList<T> fromArray(T[] items)
	{
		// Copied into an ArrayList, so later changes to the array do not show.
		return new LinqList<T>(new ArrayList<T>(Arrays.asList(items)));
	}

	public static <T> LinqList<T> fromIterable(Iterable<T> items)
	{
		return new LinqList<T>(ListEx.toList(items));
	}

	private final List<T> _items;

	private LinqList(List<T> items)
	{
		_items = items;
	}

	public void each(Actions.Action1<T> action)
	{
		for (T item : _items)
			action.run(item);
	}

	@Override
	public Iterator<T> iterator()
	{
		return _items.iterator();
	}

	public <R> LinqList<R> select(Functions.Func1<T, R> function)
	{
		// Sized up front and filled at once, so the function runs on each item now, not when the
		// result is read.
		List<R> result = new ArrayList<R>(_items.size());
		for (T item : _items)
			result.add(function.apply(item));
		return new LinqList<R>(result);
	}

	public List<T> toList()
	{
		// A copy, so changing it leaves this list as it was.
		return new ArrayList<T>(_items);
	}

	/** Runs the action on each item, and returns the list for more. */
	public LinqList<T> touch(Actions.Action1<T> action)
	{
		each(action);
		return this;
	}
}
