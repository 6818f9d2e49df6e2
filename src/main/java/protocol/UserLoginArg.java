/*
 * Wire form of the UserLogin argument: the five fields are marshalled and unmarshalled in one
 * order, with logintype as a single byte. Every field is primitive, so the shallow super.clone is
 * a full copy. UserLogin reads userid and loginip from it to build the user-map entry.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.IO.Protocol.Rpc;

/**
 * Argument of UserLogin.
 */
public final class UserLoginArg extends Rpc.Data
{
	public int userid;
	public int localsid;
	public byte logintype;
	public int reserved;
	public int loginip;

	public UserLoginArg()
	{
	}

	public UserLoginArg(int userid, int localsid, byte logintype, int reserved, int loginip)
	{
		this.userid = userid;
		this.localsid = localsid;
		this.logintype = logintype;
		this.reserved = reserved;
		this.loginip = loginip;
	}

	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal(userid);
		os.marshal(localsid);
		os.marshal(logintype);
		os.marshal(reserved);
		os.marshal(loginip);
		return os;
	}

	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		userid = os.unmarshal_int();
		localsid = os.unmarshal_int();
		logintype = os.unmarshal_byte();
		reserved = os.unmarshal_int();
		loginip = os.unmarshal_int();
		return os;
	}

	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch(Exception e) {}
		return null;
	}
}
