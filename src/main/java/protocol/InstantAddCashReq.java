/*
 * Handles a card top-up request from the link. The user's login IP is looked up and an
 * InstantAddCash RPC is issued to AU. The link session and sid are attached to the call so the
 * reply reaches the requester.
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

public final class InstantAddCashReq extends Protocol
{
    public int sid;
    public int userid;
    public Octets cardnum;
    public Octets cardpasswd;
    public int reserved; //为以后扩展协议保留

    public InstantAddCashReq()
	{
		cardnum = new Octets();
		cardpasswd = new Octets();
	}

	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal (sid);
		os.marshal (userid);
		os.marshal (cardnum);
		os.marshal (cardpasswd);
		os.marshal (reserved);
		return os;
	}

	public OctetsStream unmarshal (OctetsStream os) throws MarshalException
	{
		sid = os.unmarshal_int();
		userid = os.unmarshal_int();
		os.unmarshal(cardnum);
		os.unmarshal(cardpasswd);
		reserved = os.unmarshal_int();
		return os;
	}

	@Override
	public Object clone()
	{
		try
		{
			InstantAddCashReq o = ( InstantAddCashReq )super.clone();
			o.cardnum = (Octets)cardnum.clone();
			o.cardpasswd = (Octets)cardpasswd.clone();
			return o;
		}
		catch(Exception e) {}
		return null;
	}
	
    public void Process (Manager manager, Session link_session) throws ProtocolException
	{
		//取得用户结构Userinfo，获取logipIP
		UserInfo info = AuAgentServer.GetUsermap().get(userid);
		// Users absent from the user map get no reply at all.
		if(info == null) return;

		try {	
			// Only the card number is logged; getString can throw, so a failed decode is logged
			// and processing continues.
			AuAgentServer.GetLog().info("user(id="+userid+") receive InstantAddCashReq from link, loginip("+info.loginip+"),cardnum("+cardnum.getString()+")");
		} catch(Exception e) {
			AuAgentServer.GetLog().error("InstantAddCashReq cardnum.getString() or cardpasswd.getString() Exception:"+e.getMessage());
		}
		// loginip comes from the agent's own UserInfo, not from the link message.
		InstantAddCash instantaddcash = (InstantAddCash)Rpc.Call("InstantAddCash",new InstantAddCashArg(userid,info.loginip,cardnum,cardpasswd, reserved));
		if(instantaddcash==null) return;
		
		// Must be set before sending, because Client and OnTimeout read them to route the reply.
		instantaddcash.link_session = link_session;
		instantaddcash.client_sid = sid;

		if(GAuthClient.GetInstance().Send(instantaddcash))
		{
			PollIO.WakeUp();
		}
		else
		{
			// On a refused send, OnTimeout replies ERR_COMMUNICATION and counts a timeout, then
			// the call is removed so it is not tracked further.
			instantaddcash.OnTimeout ();
			Rpc.RemoveRpc(instantaddcash);
		}
		return;
	}
}
