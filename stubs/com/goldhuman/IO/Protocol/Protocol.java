// Stand-in for the outside network library: protocols, their registry from the conf, listen and connect (own code).
package com.goldhuman.IO.Protocol;

import com.goldhuman.Common.Conf;
import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.IO.PollIO;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;

/** Conf section [Protocol]: "Name = type, class" or, for an RPC, "Name = type, class, argument class, result class, timeout seconds". */
public abstract class Protocol implements Cloneable
{
	int type;
	private static Map<String, Protocol> byName;
	private static Map<Integer, String> names;

	public int getType()
	{
		return type;
	}

	public abstract OctetsStream marshal(OctetsStream os);
	public abstract OctetsStream unmarshal(OctetsStream os) throws MarshalException;
	public abstract void Process(Manager manager, Session session) throws ProtocolException;

	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			return null;
		}
	}

	static String Find(String section, String key)
	{
		try
		{
			return Conf.GetInstance(null, null).find(section, key);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	private static synchronized Map<String, Protocol> Registry()
	{
		if (byName == null)
		{
			byName = new HashMap<String, Protocol>();
			names = new HashMap<Integer, String>();
			try
			{
				for (Map.Entry<String, String> e : Conf.GetInstance(null, null).GetSection("Protocol").entrySet())
				{
					String[] v = e.getValue().split("\\s*,\\s*");
					Protocol p = (Protocol) New(v[1]);
					p.type = Integer.parseInt(v[0]);
					if (p instanceof Rpc)
					{
						Rpc rpc = (Rpc) p;
						rpc.argument = (Rpc.Data) New(v[2]);
						rpc.result = (Rpc.Data) New(v[3]);
						rpc.timeout = Integer.parseInt(v[4]);
					}
					byName.put(e.getKey().toUpperCase(), p);
					names.put(p.type, e.getKey().toUpperCase());
				}
			}
			catch (Exception e)
			{
				throw new IllegalStateException("bad [Protocol] section: " + e, e);
			}
		}
		return byName;
	}

	private static Object New(String cls) throws ReflectiveOperationException
	{
		return Class.forName(cls).getDeclaredConstructor().newInstance();
	}

	/** A fresh copy of the registered protocol, or null; the name is matched without regard to case. */
	public static Protocol Create(String name)
	{
		Protocol p = Registry().get(name.toUpperCase());
		return p == null ? null : (Protocol) p.clone();
	}

	/** The registered name of a type, upper-case, or null. */
	static String Name(int type)
	{
		Registry();
		return names.get(type);
	}

	private static InetSocketAddress Address(Manager manager)
	{
		String id = manager.Identification();
		return new InetSocketAddress(Find(id, "address"), Integer.parseInt(Find(id, "port")));
	}

	/** Listens at the address and port of the manager's conf section. */
	public static void Server(Manager manager)
	{
		try
		{
			ServerSocketChannel server = ServerSocketChannel.open();
			server.bind(Address(manager));
			server.configureBlocking(false);
			PollIO.Register(server, SelectionKey.OP_ACCEPT, key -> {
				try
				{
					for (SocketChannel c; key.isAcceptable() && (c = server.accept()) != null;)
						new Session(manager, c, true);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			});
		}
		catch (IOException e)
		{
			throw new IllegalStateException("cannot listen for " + manager.Identification() + ": " + e, e);
		}
	}

	/** Connects to the address and port of the manager's conf section; OnAbortSession tells of a failure. */
	public static void Client(Manager manager)
	{
		Session session = null;
		try
		{
			SocketChannel channel = SocketChannel.open();
			session = new Session(manager, channel, false);
			channel.configureBlocking(false);
			channel.connect(Address(manager));
			session.Start(SelectionKey.OP_CONNECT);
		}
		catch (IOException e)
		{
			manager.OnAbortSession(session);
		}
	}
}
