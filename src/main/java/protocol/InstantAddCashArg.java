/*
 * Argument of the InstantAddCash RPC: user id, login IP, card number, card password and a reserved
 * int, written and read in that order.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.Common.Octets;
import com.goldhuman.IO.Protocol.Rpc;

public final class InstantAddCashArg extends Rpc.Data
{
    public int userid;
    public int loginip;
    public Octets cardnum;
    public Octets cardpasswd;
    public int reserved;

    public InstantAddCashArg()
	{
		// Empty Octets let unmarshal fill the fields in place.
		cardnum = new Octets();
		cardpasswd = new Octets();
	}

	/**
	 * Stores the given Octets objects as they are; InstantAddCashReq passes its own fields here.
	 */
	public InstantAddCashArg(int userid, int loginip, Octets cardnum, Octets cardpasswd, int reserved)
	{
		this.userid = userid;
		this.loginip = loginip;
		this.cardnum = cardnum;
		this.cardpasswd = cardpasswd;
		this.reserved = reserved;
	}

	@Override
	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal (userid);
		os.marshal (loginip);
		os.marshal (cardnum);
		os.marshal (cardpasswd);
		os.marshal (reserved);
		return os;
	}

	@Override
	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		userid = os.unmarshal_int();
		loginip = os.unmarshal_int();
		os.unmarshal(cardnum);
		os.unmarshal(cardpasswd);
		reserved = os.unmarshal_int();
		return os;
	}

    @Override
	public Object clone()
	{
		try
		{
			InstantAddCashArg o = (InstantAddCashArg)super.clone();
			// Both Octets fields are cloned as well, because super.clone would leave them shared
			// with the original.
			o.cardnum = (Octets)cardnum.clone();
			o.cardpasswd = (Octets)cardpasswd.clone();
			return o;
		}
		catch(Exception e) {}
		return null;
	}
}
