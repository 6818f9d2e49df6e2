/*
 * Client side of the InstantAddCash RPC to AU. InstantAddCashReq sets the link session and the
 * link's sid before sending. The result or a timeout is turned into an InstantAddCashRep for that
 * link session.
 */
package protocol;

import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.ProtocolException;
import com.goldhuman.IO.Protocol.Rpc;
import com.goldhuman.IO.Protocol.Session;

public final class InstantAddCash extends Rpc
{
    public Session link_session;
    public int client_sid;

    @Override
	public void Server (Data argument, Data results) throws ProtocolException
	{
		// This agent only issues the call, so the server side does nothing.
		return;
	}

    @Override
	public void Client (Data argument, Data results) throws ProtocolException
	{
		InstantAddCashArg arg = (InstantAddCashArg)argument;
		InstantAddCashRes res = (InstantAddCashRes)results;

		AuAgentServer.GetLog().info("Receive InstantAddCash from AU and retcode is "+res.retcode+" and userid is "+arg.userid+"");
		InstantAddCashRep protocol_rep = (InstantAddCashRep)Protocol.Create("InstantAddCashRep");
		if(protocol_rep==null) return;
		// Echoes the link's own request sid so the link can match the reply; retcode is passed
		// through unchanged.
		protocol_rep.sid = client_sid;
		protocol_rep.retcode = res.retcode;
		if(!AuAgentServer.GetInstance().Send(link_session,protocol_rep))
			AuAgentServer.GetLog().error("Send InstantAddCashRep to link failed,session="+link_session+" client_sid="+client_sid);
		return;
	}

    @Override
	public void OnTimeout ()
	{
		InstantAddCashArg arg = (InstantAddCashArg)argument;
		AuAgentServer.GetLog().info("InstantAddCash timeout!user(userid="+arg.userid+"),loginip="+GAuthClient.getIP(arg.loginip)+",localsid="+client_sid);
		//对于超时次数进行预警
		GAuthClient.GetInstance().TimeoutLimitAdd(1);
		//回复LinkServer超时应答
		InstantAddCashRep protocol_rep = (InstantAddCashRep)Protocol.Create("InstantAddCashRep");
		if(protocol_rep==null) return;
		protocol_rep.sid = client_sid;
		// Also runs when InstantAddCashReq fails to send the call, so the link always gets
		// ERR_COMMUNICATION in that case too.
		protocol_rep.retcode = ErrorCode.ERR_COMMUNICATION;
		if(!AuAgentServer.GetInstance().Send(link_session,protocol_rep))
			AuAgentServer.GetLog().error("Send InstantAddCashRep to link failed,session="+link_session+" client_sid="+client_sid);
		return;
	}
}
