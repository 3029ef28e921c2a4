/*
 * Looks up a key and gives the default both when the key is absent and when it maps to null.
 */
package im.common.collections;

import java.util.Map;

public final class MapEx
{
	public static <K, V> V getDefault(Map<K, V> map, K key, V defaultValue)
	{
		V value = map.get(key);
		return value == null ? defaultValue : value;
	}

	private MapEx() {}
}
