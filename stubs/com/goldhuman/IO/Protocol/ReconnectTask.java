// Stand-in for the outside network library: connects a client manager again (own code).
package com.goldhuman.IO.Protocol;

public class ReconnectTask implements Runnable
{
	private final Manager manager;

	public ReconnectTask(Manager manager, int priority)
	{
		this.manager = manager;
	}

	public void run()
	{
		Protocol.Client(manager);
	}
}
