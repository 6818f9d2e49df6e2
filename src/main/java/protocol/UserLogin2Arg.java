/*
 * Wire form of the UserLogin2 argument. marshal writes the eight fields in declaration order and
 * unmarshal reads them back in that same order, so adding or moving a field must change both
 * methods alike and match the peer. clone gives the copy its own clones of elecnum and reserved3
 * instead of the references that super.clone shares.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.Common.Octets;
import com.goldhuman.IO.Protocol.Rpc;

/**
 * Argument of UserLogin2; elecnum is the electronic number used at login, if any.
 */
public final class UserLogin2Arg extends Rpc.Data
{
	public int userid;
	public int localsid;
	public byte logintype;
	public int reserved1;
	public Octets elecnum = new Octets();
	public int reserved2;
	public Octets reserved3 = new Octets();
	public int loginip;

	public UserLogin2Arg()
	{
	}

	// stores the given Octets as they are
	public UserLogin2Arg(int userid, int localsid, byte logintype, int reserved1, Octets elecnum, int reserved2, Octets reserved3, int loginip)
	{
		this.userid = userid;
		this.localsid = localsid;
		this.logintype = logintype;
		this.reserved1 = reserved1;
		this.elecnum = elecnum;
		this.reserved2 = reserved2;
		this.reserved3 = reserved3;
		this.loginip = loginip;
	}

	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal(userid);
		os.marshal(localsid);
		os.marshal(logintype);
		os.marshal(reserved1);
		os.marshal(elecnum);
		os.marshal(reserved2);
		os.marshal(reserved3);
		os.marshal(loginip);
		return os;
	}

	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		userid = os.unmarshal_int();
		localsid = os.unmarshal_int();
		// logintype takes a single byte between the ints, so its type fixes where every later
		// field starts.
		logintype = os.unmarshal_byte();
		reserved1 = os.unmarshal_int();
		// The Octets fields are filled in place rather than assigned, which is why both start as
		// new Octets and must never be null.
		os.unmarshal(elecnum);
		reserved2 = os.unmarshal_int();
		os.unmarshal(reserved3);
		loginip = os.unmarshal_int();
		return os;
	}

	public Object clone()
	{
		try
		{
			UserLogin2Arg o = (UserLogin2Arg)super.clone();
			o.elecnum = (Octets)elecnum.clone();
			o.reserved3 = (Octets)reserved3.clone();
			return o;
		}
		catch(Exception e) {}
		return null;
	}
}
