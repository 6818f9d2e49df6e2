// Stand-in for the outside network library's second tick (own code, written from its callers).
package com.goldhuman.Common;

import java.util.Observable;
import java.util.Timer;

public class TimerObserver extends Observable
{
	private static final TimerObserver instance = new TimerObserver();

	private TimerObserver()
	{
		new Timer("goldhuman-tick", true).schedule(new java.util.TimerTask() {
			public void run()
			{
				setChanged();
				notifyObservers();
			}
		}, 1000, 1000);
	}

	public static TimerObserver GetInstance() { return instance; }

	/** Measures the milliseconds since it was made. */
	public static class WatchDog
	{
		private final long start = System.currentTimeMillis();

		public long Elapse() { return System.currentTimeMillis() - start; }
	}
}
