package protocol;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Counts events per key within a sliding window. Callers synchronize on the instance.
 */
public class SpeedLimit<T>
{
	private long window = 60 * 1000L; // ms
	private int high = 3;
	private long lastsweep = System.currentTimeMillis();
	private Map<T, ArrayDeque<Long>> events = new HashMap<T, ArrayDeque<Long>>();

	public void config(int window, int high)
	{
		this.window = window * 1000L;
		this.high = high;
	}

	// true while the key has had fewer than high events in the window
	public boolean ask(T key)
	{
		long now = System.currentTimeMillis();
		Sweep(now);
		ArrayDeque<Long> times = events.get(key);
		if (null == times)
			return 0 < high;
		Prune(times, now);
		return times.size() < high;
	}

	// records one event now; true while the count, this one included, is at most high
	public boolean add(T key)
	{
		long now = System.currentTimeMillis();
		Sweep(now);
		ArrayDeque<Long> times = events.get(key);
		if (null == times)
		{
			times = new ArrayDeque<Long>();
			events.put(key, times);
		}
		Prune(times, now);
		times.addLast(now);
		return times.size() <= high;
	}

	private void Prune(ArrayDeque<Long> times, long now)
	{
		while (!times.isEmpty() && now - times.peekFirst() >= window)
			times.removeFirst();
	}

	// forgets keys that have no event left in the window, at most once a window
	private void Sweep(long now)
	{
		if (now - lastsweep < window)
			return;
		lastsweep = now;
		for (Iterator<ArrayDeque<Long>> it = events.values().iterator(); it.hasNext();)
		{
			ArrayDeque<Long> times = it.next();
			Prune(times, now);
			if (times.isEmpty())
				it.remove();
		}
	}
}
