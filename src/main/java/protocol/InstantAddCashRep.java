/*
 * Reply sent to the link for an InstantAddCashReq, holding the link's sid and a result code. It
 * comes either from AU's result or from ERR_COMMUNICATION on timeout or send failure.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.IO.Protocol.Manager;
import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.ProtocolException;
import com.goldhuman.IO.Protocol.Session;

public final class InstantAddCashRep extends Protocol
{
    /**
     * Copied from the incoming request's sid so the link can route the reply.
     */
    public int sid;
    public int retcode;

    public InstantAddCashRep()
	{
	}
    
    @Override
	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal (sid);
		os.marshal (retcode);
		return os;
	}

    @Override
	public OctetsStream unmarshal (OctetsStream os) throws MarshalException
	{
		sid = os.unmarshal_int();
		retcode = os.unmarshal_int();
		return os;
	}

    @Override
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch(Exception e) {}
		return null;
	}
	
    @Override
	public void Process (Manager manager, Session session) throws ProtocolException
	{
        // The agent only sends this protocol, so receiving one does nothing.
        return;
	}
}
