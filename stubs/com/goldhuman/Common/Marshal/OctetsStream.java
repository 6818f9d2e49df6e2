// Stand-in for the outside network library's marshalling stream (own code, written from its callers).
package com.goldhuman.Common.Marshal;

import com.goldhuman.Common.Octets;
import com.goldhuman.IO.Protocol.Rpc;

/** Big-endian numbers; an Octets is a compact count then its bytes. Reads start at the front. */
public class OctetsStream extends Octets
{
	private int pos;
	private int mark;

	public OctetsStream() {}
	public OctetsStream(Octets o) { super(o); }

	private OctetsStream put(long v, int bytes)
	{
		byte[] b = new byte[bytes];
		for (int i = bytes - 1; i >= 0; i--, v >>= 8) b[i] = (byte) v;
		insert(size(), new Octets(b));
		return this;
	}

	public OctetsStream marshal(byte x) { return put(x, 1); }
	public OctetsStream marshal(int x) { return put(x, 4); }
	public OctetsStream marshal(long x) { return put(x, 8); }

	private OctetsStream compact_uint32(int x)
	{
		if (x < 0x80) return put(x, 1);
		if (x < 0x4000) return put(x | 0x8000, 2);
		if (x < 0x20000000) return put(x | 0xc0000000, 4);
		put(0xe0, 1);
		return put(x, 4);
	}

	public OctetsStream marshal(Octets o)
	{
		compact_uint32(o.size());
		insert(size(), o);
		return this;
	}

	public OctetsStream marshal(Rpc.Data d) { return d.marshal(this); }

	private long get(int bytes) throws MarshalException
	{
		if (pos + bytes > count) throw new MarshalException();
		long v = 0;
		for (int i = 0; i < bytes; i++) v = (v << 8) | (buffer[pos++] & 0xff);
		return v;
	}

	public byte unmarshal_byte() throws MarshalException { return (byte) get(1); }
	public int unmarshal_int() throws MarshalException { return (int) get(4); }
	public long unmarshal_long() throws MarshalException { return get(8); }

	public int uncompact_uint32() throws MarshalException
	{
		if (pos >= count) throw new MarshalException();
		switch (buffer[pos] & 0xe0)
		{
		case 0xe0: pos++; return (int) get(4);
		case 0xc0: return (int) get(4) & 0x1fffffff;
		case 0x80: case 0xa0: return (int) get(2) & 0x3fff;
		default: return (int) get(1);
		}
	}

	public OctetsStream unmarshal(Octets o) throws MarshalException
	{
		int n = uncompact_uint32();
		if (n < 0 || pos + n > count) throw new MarshalException();
		o.replace(java.util.Arrays.copyOfRange(buffer, pos, pos + n));
		pos += n;
		return this;
	}

	public OctetsStream unmarshal(Rpc.Data d) throws MarshalException { return d.unmarshal(this); }

	/** Marks the read position that Rollback returns to. */
	public OctetsStream Begin() { mark = pos; return this; }
	public OctetsStream Rollback() { pos = mark; return this; }
}
