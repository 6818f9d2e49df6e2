// Stand-in for the outside network library's one-shot timer (own code, written from its callers).
package com.goldhuman.Common;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TimerTask
{
	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "goldhuman-timer");
		t.setDaemon(true);
		return t;
	});

	/** Runs the task once after the delay in seconds. */
	public static void AddTimerTask(Runnable task, long seconds)
	{
		timer.schedule(() -> {
			try { task.run(); } catch (RuntimeException e) { e.printStackTrace(); }
		}, seconds, TimeUnit.SECONDS);
	}
}
