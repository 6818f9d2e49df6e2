// Stand-in for the outside network library's I/O loop: one NIO selector for every session (own code).
package com.goldhuman.IO;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

public class PollIO
{
	private static final Selector selector;
	private static final Queue<Runnable> registrations = new ConcurrentLinkedQueue<Runnable>();

	static
	{
		try
		{
			selector = Selector.open();
		}
		catch (IOException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	/** The loop: it serves every channel registered, before or after it started. */
	public static Runnable GetTask()
	{
		return () -> {
			while (true)
			{
				try
				{
					selector.select(1000);
					for (Runnable r; (r = registrations.poll()) != null;)
						r.run();
					for (SelectionKey key : selector.selectedKeys())
						Handle(key);
					selector.selectedKeys().clear();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		};
	}

	public static void WakeUp()
	{
		selector.wakeup();
	}

	/** Registers a channel on the loop; the handler gets its key once at once (nothing ready), then at each event. */
	public static void Register(SelectableChannel channel, int ops, Consumer<SelectionKey> handler)
	{
		registrations.add(() -> {
			try
			{
				Handle(channel.register(selector, ops, handler));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		});
		WakeUp();
	}

	@SuppressWarnings("unchecked")
	private static void Handle(SelectionKey key)
	{
		try
		{
			if (key.isValid())
				((Consumer<SelectionKey>) key.attachment()).accept(key);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}
	}
}
