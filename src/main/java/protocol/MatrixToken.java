/*
 * Handles the authentication server's reply to a token login for one linked client session and
 * forwards the outcome to the link. Client records the user id and algorithm in the session's
 * SessionInfo. A nonzero retcode becomes a SessionError, with the account's login limit counted
 * first. Success is sent as AgentMatrixPasswd_Re carrying the request's account and token.
 * OnTimeout counts the timeout and sends the link an ERR_COMMUNICATION reply.
 */
package protocol;

import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.ProtocolException;
import com.goldhuman.IO.Protocol.Rpc;
import com.goldhuman.IO.Protocol.Session;

public final class MatrixToken extends Rpc
{
    /**
     * Link connection and client session id that select the SessionInfo and address each reply.
     */
    public Session link_session;
    public int client_sid;

    @Override
    public void Server(Data argument, Data result) throws ProtocolException
    {
    }

    @Override
    public void Client(Data argument, Data result) throws ProtocolException
    {
        MatrixTokenArg arg = (MatrixTokenArg) argument;
        MatrixTokenRes res = (MatrixTokenRes) result;
        try
        {
            // Building this message can throw from account.getString(), so it is guarded.
            AuAgentServer.GetLog().info(
                    "user(account=" + arg.account.getString() + ",userid=" + res.userid
                            + ") receive MatrixToken from au,algorithm=" + Integer.toHexString(res.algorithm)
                            + ",loginip=" + GAuthClient.getIP(arg.loginip));
        }
        catch (Exception e)
        {
            AuAgentServer.GetLog().error("MatrixToken account.getString() Exception:" + e.getMessage());
        }
        AuAgentServer server = AuAgentServer.GetInstance();
        SessionInfo info = server.GetSessionInfo(link_session, client_sid);

        // No session means nothing to answer.
        if (null == info) //会话不存在
            return;

        info.userid = res.userid; //userid至少提前用到了
        info.algorithm = res.algorithm; //采用的算法，用于logger使用
        if (res.retcode != 0)
        {
            // A refused login-limit increment turns the failure into ERR_ID_LOCK. Otherwise the
            // server's own retcode is passed on.
            if (!AuAgentServer.GetInstance().LoginLimitAdd(info.account))
            {
                AuAgentServer.GetInstance().SessionError(link_session, client_sid,
                        ErrorCode.ERR_ID_LOCK,
                        "input invalid password exceed LoginLimit", res.userid);
                return;
            }
            AuAgentServer.GetInstance().SessionError(link_session, client_sid, res.retcode, "invalid token!",
                    res.userid);
        }
        else
        {
            AgentMatrixPasswd_Re re = (AgentMatrixPasswd_Re) Protocol
                    .Create("AgentMatrixPasswd_Re");
            // If the protocol cannot be created, no reply is sent.
            if (re == null)
                return;
            re.localsid = client_sid;
            re.retcode = res.retcode;
            re.userid = res.userid;
            re.Setup(arg.account, arg.token);
            re.reserved1 = 0;
            re.reserved2 = 0;

            if (!(server.Send(link_session, re)))
            {
                // On a failed send, the session's map entry is dropped so it is not left waiting.
                AuAgentServer.RemoveMap(link_session, client_sid);
                AuAgentServer.GetLog().error(
                        "user(id=" + res.userid + ") send AgentMatrixPasswd_Re to link failed,retcode="
                                + res.retcode + ",client_sid=" + client_sid);
            }
        }
    }

    public void OnTimeout()
    {
        MatrixTokenArg arg = (MatrixTokenArg) argument;
        try
        {
            AuAgentServer.GetLog().info("MatrixToken timeout!user(account=" + arg.account.getString()
                    + "),loginip=" + GAuthClient.getIP(arg.loginip) + ",localsid=" + client_sid);
        }
        catch (Exception e)
        {
            AuAgentServer.GetLog().error("MatrixToken account.getString() Exception:" + e.getMessage());
        }
        GAuthClient.GetInstance().TimeoutLimitAdd(1);
        // The timeout reply carries ERR_COMMUNICATION and userid 0.
        AgentMatrixPasswd_Re re = (AgentMatrixPasswd_Re) Protocol
                .Create("AgentMatrixPasswd_Re");
        re.localsid = client_sid;
        re.retcode = ErrorCode.ERR_COMMUNICATION;
        re.userid = 0;
        re.reserved1 = 0;
        re.reserved2 = 0;

        if (!(AuAgentServer.GetInstance().Send(link_session, re)))
        {
            AuAgentServer.RemoveMap(link_session, client_sid);
            AuAgentServer.GetLog().error("user(id=" + arg.account
                    + ") send AgentMatrixPasswd_Re to link failed, client_sid=" + client_sid);
        }
    }
}
