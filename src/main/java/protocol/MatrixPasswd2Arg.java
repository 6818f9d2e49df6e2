/*
 * Holds account, challenge and loginip for the MatrixPasswd2 request and marshals them in that
 * order. The empty constructor prepares fresh Octets for unmarshal to fill, while the other
 * constructor takes the caller's objects.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.Common.Octets;
import com.goldhuman.IO.Protocol.Rpc;

/**
 * Argument of MatrixPasswd2, as MatrixPasswdArg.
 */
public final class MatrixPasswd2Arg extends Rpc.Data
{
	public Octets account = new Octets();
	public Octets challenge = new Octets();
	public int loginip;

	public MatrixPasswd2Arg()
	{
	}

	// stores the given Octets as they are
	public MatrixPasswd2Arg(Octets account, Octets challenge, int loginip)
	{
		// Because the references are kept, changing the caller's account or challenge after this
		// call changes what is marshalled.
		this.account = account;
		this.challenge = challenge;
		this.loginip = loginip;
	}

	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal(account);
		os.marshal(challenge);
		os.marshal(loginip);
		return os;
	}

	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		os.unmarshal(account);
		os.unmarshal(challenge);
		loginip = os.unmarshal_int();
		return os;
	}

	public Object clone()
	{
		try
		{
			// Unlike the constructor, clone gives the copy its own account and challenge.
			MatrixPasswd2Arg o = (MatrixPasswd2Arg)super.clone();
			o.account = (Octets)account.clone();
			o.challenge = (Octets)challenge.clone();
			return o;
		}
		catch(Exception e) {}
		return null;
	}
}
