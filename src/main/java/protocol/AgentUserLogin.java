/*
 * Decodes a login request forwarded by a link connection and passes it on as an authentication
 * RPC. The message holds five ints: client session id, user id, login IP and two reserved values.
 * Process drops the request unless a SessionInfo is registered for this link and client id and the
 * user is not in the forbid map. It then sends UserLogin2 when GAuthClient.isabroad is 0, or
 * UserLogin otherwise. If the auth client refuses or the send fails, the RPC calls TryLogin itself
 * and is removed.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.Common.Octets;
import com.goldhuman.IO.PollIO;
import com.goldhuman.IO.Protocol.Manager;
import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.ProtocolException;
import com.goldhuman.IO.Protocol.Rpc;
import com.goldhuman.IO.Protocol.Session;

public final class AgentUserLogin extends Protocol
{
	public int localsid;
	public int userid;
    public int loginip;
    public int reserved1;
    public int reserved2;

	public AgentUserLogin()
    {
    }
    /**
     * Writes the five ints in declaration order, which unmarshal reads back in the same order, so
     * both methods must change together or the wire format breaks.
     */
    public OctetsStream marshal(OctetsStream os)
    {
    	os.marshal(localsid);
		os.marshal(userid);
        os.marshal(loginip);
        os.marshal(reserved1);
        os.marshal(reserved2);
        return os;
	}

	/**
	 * Reads the fields in the order marshal writes them; a short stream surfaces as
	 * MarshalException.
	 */
	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
    {
		localsid = os.unmarshal_int();
		userid = os.unmarshal_int();
		loginip = os.unmarshal_int();
		reserved1 = os.unmarshal_int();
		reserved2 = os.unmarshal_int();
		return os;
    }

	/**
	 * A shallow super.clone is a full copy here because every field is a primitive int; any
	 * failure yields null.
	 */
	public Object clone()
	{
    	try
    	{
    		return super.clone();
    	}
    	catch (Exception e)
    	{
    		return null;
    	}
	}

	public void Process(Manager manager, Session session) throws ProtocolException
	{
		AuAgentServer.GetLog().info("user(id="+userid+") receive AgentUserLogin from link,loginip="+GAuthClient.getIP(loginip)+",client_sid="+localsid);
		
		// A null result means the link never registered this client id through InsertMap, or it
		// was removed since, so the request is dropped without a reply.
		SessionInfo sinfo = AuAgentServer.GetInstance().GetSessionInfo(session,localsid);
		if (null==sinfo) return;
		
		// When the user is forbidden, CheckLoginCondition has already told the link and
		// unregistered the client id.
		if (!CheckLoginCondition(session,userid,localsid)) return;

		// Both argument types receive this value cast to a byte; 1 is the only value used here.
		int logintype = 1;
		GAuthClient client = GAuthClient.GetInstance();
		if(GAuthClient.GetInstance().isabroad==0)
		{
			// elecnum stays empty unless a cache lookup fills it. Non-electronic logins and failed
			// lookups therefore send an empty Octets.
			Octets elecnum = new Octets();
			// high 16 bits of the algorithm select the electronic login kind
			int old_login_type = sinfo.algorithm & MatrixPasswd.ALGORITHM_MASK_HIGH;			
			if(sinfo.isElecLogin)
			{
				if(old_login_type == MatrixPasswd.ALGORITHM_USBKEY2)
				{
					//usb key
					if(!UsbKeyCache.GetInstance().GetUsedElecNumber(userid,elecnum))
					{
						// A failed lookup is only logged; the login still goes ahead with whatever
						// elecnum holds.
						AuAgentServer.GetLog().info(new StringBuilder()
								.append("user(id=").append(userid)
								.append(") AgentUserLogin GetUsedElecNumber from UsbKeyCache ")
								.append(" failed!")
								.append(",client_sid=").append(localsid)
								.toString()
								);
					}
				} 	
				else if (old_login_type == MatrixPasswd.ALGORITHM_PHONETOKEN)
				{
					
					if(!PhoneTokenCache.GetInstance().GetUsedElecNumber(userid, elecnum))
					{
						AuAgentServer.GetLog().info(new StringBuilder()
								.append("user(id=").append(userid)
								.append(") AgentUserLogin GetUsedElecNumber from PhoneTokenCache failed!")
								.append(",client_sid=").append(localsid)
								.toString()
								);
					}
				}
			}

			// link_session and client_sid are stored on the RPC so its result can be tied back to
			// the originating link and client.
			UserLogin2 rpc = (UserLogin2)Rpc.Call("UserLogin2",new UserLogin2Arg(userid,localsid,(byte)logintype,0,elecnum,0,new Octets(),loginip));
			rpc.link_session = session;
			rpc.client_sid = localsid;
			
			// Short-circuit: if TimeoutLimitAsk(1) refuses, Send is never tried. Either failure
			// falls back to TryLogin and removes the RPC so it does not stay registered. The
			// return skips WakeUp.
			if(!client.TimeoutLimitAsk(1) || !client.Send(rpc))
			{
				rpc.TryLogin();

				Rpc.RemoveRpc(rpc);
				return;
			}
		}
		else
		{
			// Same path as above, but with no electronic number in the argument.
			UserLogin rpc = (UserLogin)Rpc.Call("UserLogin",new UserLoginArg(userid,localsid,(byte)logintype,0,loginip));
			rpc.link_session = session;
			rpc.client_sid = localsid;
			
			if(!client.TimeoutLimitAsk(1) || !client.Send(rpc))
			{
				rpc.TryLogin();

				Rpc.RemoveRpc(rpc);				
				return;				
			}
		}
		
		// Reached only after a successful Send.
		PollIO.WakeUp();
	}

    /**
     * Returns false for a forbidden user after sending AgentAnnounceForbidInfo and removing the
     * client id. Later messages with that id then find no SessionInfo. A user already present in
     * usermap is only logged, and the method still returns true.
     */
    private boolean CheckLoginCondition(Session session, int userid,int localsid)
    {
		GRoleForbid forbid = UserForbid.getForbidmap().get(userid);
        if (null!=forbid)
        {
			AuAgentServer.GetLog().info("user(id="+userid+") already in forbidmap,be forbid login!");
			
			AgentAnnounceForbidInfo aaf = (AgentAnnounceForbidInfo)Protocol.Create("AgentAnnounceForbidInfo");
			aaf.localsid = localsid;
			aaf.userid = userid;
			aaf.forbid = forbid;
			
			AuAgentServer.GetInstance().Send(session,aaf);				
			
			AuAgentServer.RemoveMap(session,localsid);           
			return false;
		}
		
		// 查询map
		UserInfo uinfo = AuAgentServer.GetUsermap().get(userid);
		if (null != uinfo)
		{
			AuAgentServer.GetLog().info("user(id="+userid+") already online,remove the old session cache,old client_sid="+uinfo.localsid);
		}
		
		return true;
    }	
}
