/*
 * Holds a single reserved int, so the message body is that one value. Marshal and unmarshal handle
 * it alike, clone needs only the shallow copy, and Process does nothing.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.IO.Protocol.Manager;
import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.ProtocolException;
import com.goldhuman.IO.Protocol.Session;

/**
 * Sent to au on connect when issupport_cert is 1.
 */
public final class CertRequest extends Protocol
{
	public int reserved1;

	public OctetsStream marshal(OctetsStream os)
	{
		// The body is never empty: the reserved int is always written, 0 unless set.
		os.marshal(reserved1);
		return os;
	}

	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		reserved1 = os.unmarshal_int();
		return os;
	}

	public Object clone()
	{
		try
		{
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
