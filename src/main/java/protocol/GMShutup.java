/*
 * Describes one talk forbid: who issued it, the session and target user, the duration and a
 * reason. The four ints come first and the reason Octets last, in the same order in marshal and
 * unmarshal.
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
 * Talk forbid, sent to every link.
 */
public final class GMShutup extends Protocol
{
	public int gmuserid;
	public int localsid;
	public int dstuserid;
	public int forbid_time;
	public Octets reason = new Octets();

	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal(gmuserid);
		os.marshal(localsid);
		os.marshal(dstuserid);
		// forbid_time is carried as given; nothing here checks or converts it.
		os.marshal(forbid_time);
		os.marshal(reason);
		return os;
	}

	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		gmuserid = os.unmarshal_int();
		localsid = os.unmarshal_int();
		dstuserid = os.unmarshal_int();
		forbid_time = os.unmarshal_int();
		os.unmarshal(reason);
		return os;
	}

	public Object clone()
	{
		try
		{
			GMShutup o = (GMShutup)super.clone();
			// reason is the only reference field, so it is the only one cloned; the ints come over
			// with super.clone.
			o.reason = (Octets)reason.clone();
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
