// Stand-in for the outside network library: request and reply under one xid, with a timeout (own code).
package com.goldhuman.IO.Protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.Common.TimerTask;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** On the wire: the xid, its top bit set on a request, then the argument; a reply carries the xid without that bit, then the result. */
public abstract class Rpc extends Protocol
{
	private static final int REQUEST = 0x80000000;
	private static final AtomicInteger next = new AtomicInteger();
	private static final Map<Integer, Rpc> pending = new ConcurrentHashMap<Integer, Rpc>();

	int xid;
	int timeout;
	public Data argument;
	public Data result;

	public abstract void Server(Data argument, Data result) throws ProtocolException;
	public abstract void Client(Data argument, Data result) throws ProtocolException;

	public void OnTimeout()
	{
	}

	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal(xid);
		return os.marshal((xid & REQUEST) != 0 ? argument : result);
	}

	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		xid = os.unmarshal_int();
		return os.unmarshal((xid & REQUEST) != 0 ? argument : result);
	}

	public Object clone()
	{
		Rpc o = (Rpc) super.clone();
		o.argument = (Data) argument.clone();
		o.result = (Data) result.clone();
		return o;
	}

	/** A request runs Server and is answered; a reply fills its pending call and runs Client. */
	public void Process(Manager manager, Session session) throws ProtocolException
	{
		if ((xid & REQUEST) != 0)
		{
			Server(argument, result);
			xid &= ~REQUEST;
			manager.Send(session, this);
			return;
		}
		Rpc call = pending.remove(xid);
		if (call != null)
		{
			call.result = result;
			call.Client(call.argument, call.result);
		}
	}

	/** A copy with a new xid, the argument and a fresh result, pending until answered or timed out. */
	public static Rpc Call(String name, Data arg)
	{
		Rpc rpc = (Rpc) Create(name);
		if (rpc == null)
			return null;
		int id = next.incrementAndGet() & ~REQUEST;
		rpc.xid = id | REQUEST;
		rpc.argument = arg;
		pending.put(id, rpc);
		TimerTask.AddTimerTask(() -> {
			if (pending.remove(id, rpc))
				rpc.OnTimeout();
		}, rpc.timeout);
		return rpc;
	}

	public static void RemoveRpc(Rpc rpc)
	{
		pending.remove(rpc.xid & ~REQUEST, rpc);
	}

	public static abstract class Data implements Cloneable
	{
		public abstract OctetsStream marshal(OctetsStream os);
		public abstract OctetsStream unmarshal(OctetsStream os) throws MarshalException;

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

		/** A count, then the elements, each read into a copy of the stub. */
		public static class DataVector extends Data
		{
			private final Data stub;
			private Vector<Data> items = new Vector<Data>();

			public DataVector(Data stub)
			{
				this.stub = stub;
			}

			public int size() { return items.size(); }
			public Data get(int i) { return items.get(i); }
			public void add(Data d) { items.add(d); }

			public OctetsStream marshal(OctetsStream os)
			{
				os.marshal(items.size());
				for (Data d : items)
					os.marshal(d);
				return os;
			}

			public OctetsStream unmarshal(OctetsStream os) throws MarshalException
			{
				items.clear();
				for (int n = os.unmarshal_int(); n > 0; n--)
				{
					Data d = (Data) stub.clone();
					os.unmarshal(d);
					items.add(d);
				}
				return os;
			}

			public Object clone()
			{
				DataVector o = (DataVector) super.clone();
				o.items = new Vector<Data>();
				for (Data d : items)
					o.items.add((Data) d.clone());
				return o;
			}
		}
	}
}
