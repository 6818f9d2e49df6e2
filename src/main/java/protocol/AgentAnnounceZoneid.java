/*
 * Four ints, zoneid, aid and two reserved values, are written and read in one fixed order. That
 * order in marshal and unmarshal is the wire layout, so the two methods must change together.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.IO.Protocol.Manager;
import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.ProtocolException;
import com.goldhuman.IO.Protocol.Session;

/**
 * Sent to a link when it joins: this agent's zoneid and aid.
 */
public final class AgentAnnounceZoneid extends Protocol
{
	public int zoneid;
	public int aid;
	public int reserved1;
	public int reserved2;

	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal(zoneid);
		os.marshal(aid);
		os.marshal(reserved1);
		os.marshal(reserved2);
		return os;
	}

	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		zoneid = os.unmarshal_int();
		aid = os.unmarshal_int();
		reserved1 = os.unmarshal_int();
		reserved2 = os.unmarshal_int();
		return os;
	}

	public Object clone()
	{
		try
		{
			// Every field is a primitive int, so the copy from super.clone needs nothing more. An
			// exception gives null rather than propagating.
			return super.clone();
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
