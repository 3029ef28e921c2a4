/*
 * Keeps JSON text per key in an insertion-ordered map, encoding on set and decoding on every read.
 */
package im.common.datastore;

import im.common.collections.LinqList;
import im.common.json.Json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/** Keeps each value as JSON text, in memory, so that what is read back is a copy. */
public class DataStoreInMemoryJson extends DataStore
{
	public static DataStoreInMemoryJson create()
	{
		return new DataStoreInMemoryJson();
	}

	private final Map<String, String> _values = new LinkedHashMap<String, String>();

	private DataStoreInMemoryJson() {}

	@Override
	public synchronized @Nullable <T> T find(String key, Class<T> type)
	{
		String json = _values.get(key);
		// Each call decodes anew, so two finds of one key give two separate objects.
		return json == null ? null : Json.decode(json, type);
	}

	@Override
	public synchronized void set(String key, Object value)
	{
		// Encoded at once, so changes made to the object after set do not reach the store.
		_values.put(key, Json.encode(value));
	}

	@Override
	public synchronized <T> LinqList<T> valuesAs(Class<T> type)
	{
		// Values come back in the order their keys were first set, each decoded into a new object.
		List<T> values = new ArrayList<T>();
		for (String json : _values.values())
			values.add(Json.decode(json, type));
		return LinqList.fromIterable(values);
	}
}
