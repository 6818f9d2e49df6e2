/*
 * Three ints are marshalled as localsid, algorithm, nonce and read back in that order. Process
 * ignores a received one, so only marshal and the fields matter to the sender.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.IO.Protocol.Manager;
import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.ProtocolException;
import com.goldhuman.IO.Protocol.Session;

/**
 * Challenge for a card or handset login, sent to the link.
 */
public final class AgentMatrixChallenge extends Protocol
{
	public int localsid;
	public int algorithm;
	public int nonce;

	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal(localsid);
		os.marshal(algorithm);
		os.marshal(nonce);
		return os;
	}

	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		localsid = os.unmarshal_int();
		algorithm = os.unmarshal_int();
		nonce = os.unmarshal_int();
		return os;
	}

	public Object clone()
	{
		try
		{
			// With only int fields, the shallow copy from super.clone is complete; null comes back
			// if cloning throws.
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
