/*
 * Carries a login forbid for one user in the order localsid, userid, then the GRoleForbid record,
 * and unmarshal reads the same three values in that order. Process does nothing with a received
 * one.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.IO.Protocol.Manager;
import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.ProtocolException;
import com.goldhuman.IO.Protocol.Session;

/**
 * Tells the link that a user is forbidden to log in.
 */
public final class AgentAnnounceForbidInfo extends Protocol
{
	public int localsid;
	public int userid;
	public GRoleForbid forbid = new GRoleForbid();

	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal(localsid);
		os.marshal(userid);
		os.marshal(forbid);
		return os;
	}

	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		localsid = os.unmarshal_int();
		userid = os.unmarshal_int();
		os.unmarshal(forbid);
		return os;
	}

	public Object clone()
	{
		try
		{
			AgentAnnounceForbidInfo o = (AgentAnnounceForbidInfo)super.clone();
			// GRoleForbid.clone builds a new record with its own reason, so the copy does not
			// share forbid with the original.
			o.forbid = (GRoleForbid)forbid.clone();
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
