/*
 * Request argument with account, token, loginip and challenge, where the int comes third, between
 * token and challenge; marshal and unmarshal both keep that order. The full constructor keeps the
 * caller's Octets objects, while clone gives the copy new ones.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.Common.Octets;
import com.goldhuman.IO.Protocol.Rpc;

/**
 * Argument of MatrixToken.
 */
public final class MatrixTokenArg extends Rpc.Data
{
	public Octets account = new Octets();
	public Octets token = new Octets();
	public int loginip;
	public Octets challenge = new Octets();

	public MatrixTokenArg()
	{
	}

	// stores the given Octets as they are
	public MatrixTokenArg(Octets account, Octets token, int loginip, Octets challenge)
	{
		this.account = account;
		this.token = token;
		this.loginip = loginip;
		this.challenge = challenge;
	}

	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal(account);
		os.marshal(token);
		os.marshal(loginip);
		os.marshal(challenge);
		return os;
	}

	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		os.unmarshal(account);
		os.unmarshal(token);
		// Reading loginip before challenge matches marshal; swapping the two would misread both.
		loginip = os.unmarshal_int();
		os.unmarshal(challenge);
		return os;
	}

	public Object clone()
	{
		try
		{
			MatrixTokenArg o = (MatrixTokenArg)super.clone();
			o.account = (Octets)account.clone();
			o.token = (Octets)token.clone();
			o.challenge = (Octets)challenge.clone();
			return o;
		}
		catch(Exception e) {}
		return null;
	}
}
