/*
 * Carries one client's login result to its link: three ints, the account and response Octets, then
 * two reserved ints. Setup fills the two Octets and the int fields are set directly. Marshal
 * writes everything in the same order that unmarshal reads it, and Process does nothing.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.Common.Octets;
import com.goldhuman.IO.Protocol.Manager;
import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.ProtocolException;
import com.goldhuman.IO.Protocol.Session;

/**
 * Login result sent to the link: retcode, userid, account and the response to hand on.
 */
public final class AgentMatrixPasswd_Re extends Protocol
{
	public int localsid;
	public int retcode;
	public int userid;
	public Octets account = new Octets();
	public Octets response = new Octets();
	public int reserved1;
	public int reserved2;

	// copies both into this protocol's own Octets
	public void Setup(Octets account, Octets response)
	{
		this.account.replace(account);
		this.response.replace(response);
	}

	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal(localsid);
		os.marshal(retcode);
		os.marshal(userid);
		// account and response sit between the leading ints and the reserved fields; a reader must
		// take them in this place or every later field is misread.
		os.marshal(account);
		os.marshal(response);
		os.marshal(reserved1);
		os.marshal(reserved2);
		return os;
	}

	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		localsid = os.unmarshal_int();
		retcode = os.unmarshal_int();
		userid = os.unmarshal_int();
		os.unmarshal(account);
		os.unmarshal(response);
		reserved1 = os.unmarshal_int();
		reserved2 = os.unmarshal_int();
		return os;
	}

	public Object clone()
	{
		try
		{
			AgentMatrixPasswd_Re o = (AgentMatrixPasswd_Re)super.clone();
			// Both Octets are cloned so the copy does not hold the same account and response
			// objects as the original.
			o.account = (Octets)account.clone();
			o.response = (Octets)response.clone();
			return o;
		}catch(Exception ex)
		{
			return null;
		}
	}

	// the agent only sends this protocol
	public void Process(Manager manager, Session session) throws ProtocolException
	{
	}
}
