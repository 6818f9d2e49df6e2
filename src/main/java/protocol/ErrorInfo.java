/*
 * Pairs a client's localsid with one errcode. Marshal and unmarshal keep the order localsid then
 * errcode, which is the whole body, and Process ignores a received ErrorInfo.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.IO.Protocol.Manager;
import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.ProtocolException;
import com.goldhuman.IO.Protocol.Session;

/**
 * Result code for one client, sent to its link (ERR_SUCCESS included).
 */
public final class ErrorInfo extends Protocol
{
	public int localsid;
	public int errcode;

	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal(localsid);
		os.marshal(errcode);
		return os;
	}

	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		localsid = os.unmarshal_int();
		errcode = os.unmarshal_int();
		return os;
	}

	public Object clone()
	{
		try
		{
			// Both fields are ints, so super.clone gives a full copy.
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
