// Stand-in for the outside network library: one TCP connection served by PollIO's loop (own code).
package com.goldhuman.IO.Protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.Common.Octets;
import com.goldhuman.IO.PollIO;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;

/** A frame is the type, the payload's length (both 4 bytes), then the payload. */
public class Session
{
	private final Manager manager;
	private final SocketChannel channel;
	private final State state;
	private final ArrayDeque<ByteBuffer> out = new ArrayDeque<ByteBuffer>();
	private ByteBuffer in = ByteBuffer.allocate(16384);
	private SelectionKey key;
	private SocketAddress peer;
	private boolean opened;
	private boolean closed;

	Session(Manager manager, SocketChannel channel, boolean accepted) throws IOException
	{
		this.manager = manager;
		this.channel = channel;
		this.state = manager.GetInitState();
		if (accepted)
		{
			channel.configureBlocking(false);
			Start(SelectionKey.OP_READ);
		}
	}

	void Start(int ops)
	{
		PollIO.Register(channel, ops, this::Handle);
	}

	public SocketAddress getPeerAddress()
	{
		return peer;
	}

	private void Handle(SelectionKey k)
	{
		try
		{
			if (key == null)
			{
				key = k;
				if (channel.isConnected())
					Opened();
				return;
			}
			if (k.isConnectable())
			{
				try
				{
					channel.finishConnect();
				}
				catch (IOException e)
				{
					synchronized (out) { closed = true; }
					channel.close();
					manager.OnAbortSession(this);
					return;
				}
				Opened();
			}
			if (k.isValid() && k.isReadable())
				Read();
			if (k.isValid() && k.isWritable())
				Flush();
		}
		catch (IOException e)
		{
			Close();
		}
	}

	private void Opened() throws IOException
	{
		peer = channel.getRemoteAddress();
		synchronized (out)
		{
			opened = true;
			key.interestOps(SelectionKey.OP_READ | (out.isEmpty() ? 0 : SelectionKey.OP_WRITE));
		}
		manager.OnAddSession(this);
	}

	private void Read() throws IOException
	{
		if (!in.hasRemaining())
			in = ByteBuffer.allocate(in.capacity() * 2).put(in.flip());
		if (channel.read(in) < 0)
		{
			Close();
			return;
		}
		in.flip();
		while (in.remaining() >= 8 && in.remaining() - 8 >= in.getInt(in.position() + 4))
		{
			int type = in.getInt();
			int length = in.getInt();
			byte[] payload = new byte[Math.max(length, 0)];
			in.get(payload);
			if (length < 0 || !Receive(type, payload))
			{
				Close();
				return;
			}
		}
		in.compact();
	}

	/** False for a type that is not registered or not allowed in this state, or that does not unmarshal. */
	private boolean Receive(int type, byte[] payload)
	{
		String name = Protocol.Name(type);
		if (name == null || !state.names.contains(name))
		{
			System.err.println(manager.Identification() + ": closing " + peer + ", type " + type + " not allowed");
			return false;
		}
		Protocol p = Protocol.Create(name);
		try
		{
			p.unmarshal(new OctetsStream(new Octets(payload)));
		}
		catch (MarshalException e)
		{
			System.err.println(manager.Identification() + ": closing " + peer + ", bad " + name);
			return false;
		}
		try
		{
			p.Process(manager, this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}

	boolean Send(Protocol p)
	{
		OctetsStream body = p.marshal(new OctetsStream());
		OctetsStream frame = new OctetsStream().marshal(p.getType()).marshal(body.size());
		frame.insert(frame.size(), body);
		synchronized (out)
		{
			if (closed)
				return false;
			out.add(ByteBuffer.wrap(frame.getBytes()));
			if (opened)
				key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
		}
		PollIO.WakeUp();
		return true;
	}

	private void Flush() throws IOException
	{
		synchronized (out)
		{
			while (!out.isEmpty())
			{
				channel.write(out.peek());
				if (out.peek().hasRemaining())
					return;
				out.poll();
			}
			key.interestOps(SelectionKey.OP_READ);
		}
	}

	void Close()
	{
		synchronized (out)
		{
			if (closed)
				return;
			closed = true;
		}
		try
		{
			channel.close();
		}
		catch (IOException e)
		{
		}
		if (key != null)
			key.cancel();
		if (opened)
			manager.OnDelSession(this);
	}
}
