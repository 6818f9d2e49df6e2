package protocol;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A LinkedHashMap in access order that drops its least recently used entry beyond max entries.
 */
public class LRUCacheMap<K, V> extends LinkedHashMap<K, V>
{
	private int max;

	public LRUCacheMap(int initial, int max)
	{
		super(initial, 0.75f, true);
		this.max = max;
	}

	protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
	{
		return size() > max;
	}
}
