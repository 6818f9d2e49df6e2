package protocol;

import com.goldhuman.IO.Protocol.ProtocolException;
import com.goldhuman.IO.Protocol.Rpc;
import com.goldhuman.IO.Protocol.Session;

/**
 * Asks au to let a user enter the game. On success the user goes into the user map and the link
 * gets ErrorInfo ERR_SUCCESS; TryLogin does the same when au cannot be asked.
 */
public final class UserLogin2 extends Rpc
{
	public Session link_session;
	public int client_sid;
	private Boolean flag = false;

	public void Server(Data argument, Data result) throws ProtocolException
	{
	}

	public void Client(Data argument, Data result) throws ProtocolException
	{
		UserLogin2Arg arg = (UserLogin2Arg)argument;
		UserLogin2Res res = (UserLogin2Res)result;
		AuAgentServer.GetLog().info("user(id=" + arg.userid + ") receive UserLogin2 from au,retcode=" + res.retcode + ",client_sid=" + client_sid);

		AuAgentServer server = AuAgentServer.GetInstance();
		if (null == server.GetSessionInfo(link_session, client_sid))
			return;

		if (res.retcode == 0)
			LoginSuccess(arg);
		else
			server.SessionError(link_session, client_sid, res.retcode, "UserLogin2 failed!", arg.userid);
	}

	/**
	 * Completes the login without au's answer (the password was already checked), at most once.
	 */
	public void TryLogin()
	{
		synchronized (this)
		{
			if (!flag)
				flag = true;
			else
				return;

			if (null == AuAgentServer.GetInstance().GetSessionInfo(link_session, client_sid))
				return;

			UserLogin2Arg arg = (UserLogin2Arg)argument;
			AuAgentServer.GetLog().info("user(id=" + arg.userid + ") login without au answer,loginip=" + GAuthClient.getIP(arg.loginip) + ",client_sid=" + client_sid);
			LoginSuccess(arg);
		}
	}

	private void LoginSuccess(UserLogin2Arg arg)
	{
		AuAgentServer.GetUsermap().put(arg.userid, new UserInfo(link_session, client_sid, arg.loginip));
		AuAgentServer.GetInstance().SessionError(link_session, client_sid, ErrorCode.ERR_SUCCESS, "login ok", arg.userid);
	}

	public void OnTimeout()
	{
		UserLogin2Arg arg = (UserLogin2Arg)argument;
		AuAgentServer.GetLog().info("UserLogin2 timeout!user(id=" + arg.userid + "),loginip=" + GAuthClient.getIP(arg.loginip) + ",localsid=" + client_sid);
		GAuthClient.GetInstance().TimeoutLimitAdd(1);
		try
		{
			TryLogin();
		}
		catch (Exception e)
		{
			AuAgentServer.GetLog().error("UserLogin2 Timeout Exception:" + e.getMessage());
		}
	}
}
