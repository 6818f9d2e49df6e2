// Stand-in for the outside network library's byte string (own code, written from its callers).
package com.goldhuman.Common;

import java.nio.charset.Charset;
import java.util.Arrays;

public class Octets implements Cloneable, Comparable<Octets>
{
	protected byte[] buffer;
	protected int count;

	public Octets() { this(16); }
	public Octets(int capacity) { buffer = new byte[Math.max(capacity, 1)]; }
	public Octets(byte[] b) { buffer = b.clone(); count = b.length; }
	public Octets(Octets o) { this(o.getBytes()); }

	public int size() { return count; }
	public byte[] getBytes() { return Arrays.copyOf(buffer, count); }

	public Octets replace(byte[] b)
	{
		buffer = Arrays.copyOf(b, Math.max(b.length, 1));
		count = b.length;
		return this;
	}

	public Octets replace(Octets o) { return replace(o.getBytes()); }

	public Octets insert(int pos, Octets o)
	{
		byte[] b = o.getBytes();
		if (count + b.length > buffer.length) buffer = Arrays.copyOf(buffer, (count + b.length) * 2);
		System.arraycopy(buffer, pos, buffer, pos + b.length, count - pos);
		System.arraycopy(b, 0, buffer, pos, b.length);
		count += b.length;
		return this;
	}

	public String getString() { return getString("UTF-8"); }
	public String getString(String charset) { return new String(buffer, 0, count, Charset.forName(charset)); }

	public Object clone()
	{
		try
		{
			Octets o = (Octets) super.clone();
			o.buffer = buffer.clone();
			return o;
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}

	public int compareTo(Octets o) { return Arrays.compare(buffer, 0, count, o.buffer, 0, o.count); }
	public boolean equals(Object o) { return o instanceof Octets && compareTo((Octets) o) == 0; }
	public int hashCode() { return Arrays.hashCode(getBytes()); }
}
