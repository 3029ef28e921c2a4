/*
 * Subclasses supply find, set and valuesAs; get and the int-key set are built on them.
 */
package im.common.datastore;

import im.common.ProgramError;
import im.common.collections.LinqList;

import javax.annotation.Nullable;

/** A keyed store of values that can be written as JSON. */
public abstract class DataStore
{
	public abstract @Nullable <T> T find(String key, Class<T> type);

	public <T> T get(String key, Class<T> type)
	{
		T value = find(key, type);
		// A null from find stands for a missing key, so get turns it into a ProgramError naming
		// the key.
		if (value == null)
			throw ProgramError.withMessage("No value stored for key " + key);
		return value;
	}

	public abstract void set(String key, Object value);

	/**
	 * The key is stored as its decimal text, so set(42, v) and set("42", v) write the same entry.
	 */
	public void set(int key, Object value)
	{
		set(String.valueOf(key), value);
	}

	public abstract <T> LinqList<T> valuesAs(Class<T> type);
}
