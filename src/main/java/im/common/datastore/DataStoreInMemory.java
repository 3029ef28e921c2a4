/*
 * Holds values in an insertion-ordered map under the store's lock, without copying them.
 */
package im.common.datastore;

import im.common.collections.LinqList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/** Keeps the values themselves, in memory. */
public class DataStoreInMemory extends DataStore
{
	public static DataStoreInMemory create()
	{
		return new DataStoreInMemory();
	}

	/**
	 * LinkedHashMap keeps first-insertion order, so valuesAs lists values in the order their keys
	 * were first set, and setting a key again keeps its place.
	 */
	private final Map<String, Object> _values = new LinkedHashMap<String, Object>();

	private DataStoreInMemory() {}

	@Override
	public synchronized @Nullable <T> T find(String key, Class<T> type)
	{
		// A missing key gives null; a stored value of another type makes cast throw
		// ClassCastException.
		return type.cast(_values.get(key));
	}

	@Override
	public synchronized void set(String key, Object value)
	{
		// The object itself is kept, so later changes to it show in what find returns.
		_values.put(key, value);
	}

	@Override
	public synchronized <T> LinqList<T> valuesAs(Class<T> type)
	{
		List<T> values = new ArrayList<T>();
		for (Object value : _values.values())
			values.add(type.cast(value));
		return LinqList.fromIterable(values);
	}
}
