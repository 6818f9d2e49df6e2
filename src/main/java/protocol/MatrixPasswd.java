/*
 * Handles au's answer to a matrix-password RPC and decides how the client's login proceeds. Client
 * checks overload and the au return code and updates the password cache. It then verifies the
 * client's response by taking an HMAC-MD5 of the challenge keyed with the returned response. After
 * that it sends a card or handset challenge, or a final reply. When au does not answer, OnTimeout
 * falls back to TryResponse, which repeats the same verification and dispatch from the cached
 * entry. link_session and client_sid must be set before either path runs, since both use them to
 * find the client's SessionInfo.
 */
package protocol;

import com.goldhuman.Common.Octets;
import com.goldhuman.Common.Security.HMAC_MD5Hash;
import com.goldhuman.Common.Security.Security;
import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.ProtocolException;
import com.goldhuman.IO.Protocol.Rpc;
import com.goldhuman.IO.Protocol.Session;

public final class MatrixPasswd extends Rpc
{
	// 算法的标识
	// 高 16 位是算法类型
	// 低 16 位是附加选项
	// 算法的类型
	public static final int	ALGORITHM_MASK_HIGH	= 0xffff0000;
	// 附加选项
	public static final int	ALGORITHM_OPT_NOCACHE	= 0x00000100; // 客户端的cache中不要缓存
	public static final int	ALGORITHM_OPT_TICKET	= 0x00001000;	// ticket
	// 现在的算法类型是其中的一个。
	public static final int	ALGORITHM_CARD		= 0x00010000; // 密保卡
	public static final int	ALGORITHM_HANDSET		= 0x00020000; // 手机
	public static final int	ALGORITHM_USBKEY		= 0x00030000; // U盾
	public static final int	ALGORITHM_USBKEY2		= 0x00050000; // 二代U盾
	public static final int	ALGORITHM_PHONETOKEN  = 0x00060000; //手机动态口令
	
	
	/**
	 * These flags sit in the low half beside the options; of them only ALGORITHM_GM_ACCOUNT is
	 * tested here, to skip the overload check.
	 */
	public static final int	ALGORITHM_PASSWD_OBSOLETE	= 0x00000200;	// 老密码
	public static final int	ALGORITHM_CARD_OBSOLETE		= 0x00000400;	// 老密保卡
	public static final int	ALGORITHM_GM_ACCOUNT		= 0x00000800;	// GM密码
	public Session			link_session;
	public int				client_sid;
	/**
	 * Guards TryResponse so its body runs at most once per RPC instance.
	 */
	private Boolean			flag			= false;

	public void Server(Rpc.Data argument, Rpc.Data result) throws ProtocolException
	{
	}

	public void Client(Rpc.Data argument, Rpc.Data result) throws ProtocolException
	{
		// The casts assume the RPC carries MatrixPasswdArg and MatrixPasswdRes; res.response is
		// overwritten by CalcResponse below.
		MatrixPasswdArg arg = (MatrixPasswdArg) argument;
		MatrixPasswdRes res = (MatrixPasswdRes) result;

		try
		{
			AuAgentServer.GetLog().info(
					"user(account=" + arg.account.getString() + ",userid=" + res.userid + ") receive MatrixPasswd from au,algorithm="
							+ Integer.toHexString(res.algorithm) + ",loginip=" + GAuthClient.getIP(arg.loginip));
		}
		catch (Exception e)
		{
			AuAgentServer.GetLog().error("MatrixPasswd account.getString() Exception:" + e.getMessage());
		}
		
		AuAgentServer server = AuAgentServer.GetInstance();
		SessionInfo info = server.GetSessionInfo(link_session, client_sid);
		// Without a client session there is nobody to answer, so the result is dropped.
		if (null == info)
			return;

		// GM accounts skip this check. A negative overload disables it. With overload 1000 and
		// 1000 users in the map, logins are refused with 39.
		if ( (res.algorithm & ALGORITHM_GM_ACCOUNT) == 0
				&& AuAgentServer.overload >= 0
						&& AuAgentServer.overload <= AuAgentServer.GetUsermap().size()) {
			// The overload refusal comes before the au return code or the cache is looked at.
			AuAgentServer.GetInstance().SessionError(link_session, client_sid, ErrorCode.ERR_SERVER_OVERLOAD, "Server Overload", -1);
			return;
		}
		
		try
		{
			// A nonzero au code goes to the client unchanged as the error code, with au's userid.
			if (res.retcode != 0)
				throw new CErrorCodeException(res.retcode, "MatrixPasswd failed!", res.userid);
			
     		// NOCACHE clear: cache the result. NOCACHE set and TICKET clear: evict the cached
     		// entry. Both set: the cache is left alone.
     		if ((res.algorithm & ALGORITHM_OPT_NOCACHE) == 0)
			{
				// 需要缓存 MatrixPasswd 密码信息
				Passwd.GetInstance().SetPasswd(arg.account, res);
			}
			else if ((res.algorithm & ALGORITHM_OPT_TICKET) == 0) // 不能缓存 ticket
			{
				// 把原来的密码扔出Cache
				Passwd.GetPasswdmap().remove(arg.account);
			}

			// Copies the response held in the session info before it is overwritten; the
			// comparison below needs those old bytes.
			Octets response = new Octets(info.response);
			info.response.replace(res.response);
			info.userid = res.userid;
			info.algorithm = res.algorithm;
			
			// Runs only after SetPasswd has been handed res, so the cache call sees the au
			// response and not its hash.
			CalcResponse(arg, res);
			
			// A mismatch counts toward the login limit; once LoginLimitAdd refuses, ERR_ID_LOCK
			// replaces ERR_INVALID_PASSWORD.
			if (!res.response.equals(response))
			{
				if (!server.LoginLimitAdd(info.account))
					throw new CErrorCodeException(ErrorCode.ERR_ID_LOCK, "input invalid password exceed LoginLimit", res.userid);
				else
				throw new CErrorCodeException(ErrorCode.ERR_INVALID_PASSWORD, "invalid password!", res.userid);
			}
		}
		catch (CErrorCodeException e)
		{
			// Every failure above reaches the client through this one call, with its own code,
			// text and userid.
			server.SessionError(link_session, client_sid, e.getCode(), e.getInfo(), e.getUserid());
			return;
		}

		// 下面确定下一步提交的协议类型
		switch (res.algorithm & ALGORITHM_MASK_HIGH)
		{
		// Only the high 16 bits choose the next step; USBKEY, USBKEY2, PHONETOKEN and any other
		// type fall to the default and get a direct reply.
		case ALGORITHM_CARD:
		{
			// The login IP is byte-swapped before it goes to the checker.
			CardChecker checker = new CardChecker(res.userid, GAuthClient.bswap(arg.loginip), res.matrix.getBytes());
			SendAgentMatrixChallenge(res.algorithm, checker, res.userid);
			break;
		}
		case ALGORITHM_HANDSET:
		{
			MatrixChecker checker = MobileCheckerFactory.GetInstance().Create(res.userid, GAuthClient.bswap(arg.loginip), res.algorithm, res.matrix);
			SendAgentMatrixChallenge(res.algorithm, checker, res.userid);
			break;
		}
		default:
			SendAgentMatrixPasswd_re(res, info);
		}
	}

	/**
	 * Verifies the login from the password cache instead of an au answer, using the same checks
	 * and dispatch as Client.
	 */
	public void TryResponse() throws ProtocolException
	{
		synchronized (this)
		{
			// The flag is set before any check, so even an early return keeps later calls out.
			if (!flag)
			{
				flag = true;
			}
			else
				return;

			AuAgentServer server = AuAgentServer.GetInstance();
			SessionInfo info = server.GetSessionInfo(link_session, client_sid);
			if (null == info)
				return;

			MatrixPasswdArg argument = (MatrixPasswdArg) this.argument;
			MatrixPasswdRes result = (MatrixPasswdRes) this.result;

			try
			{
				// Accounts ending in @sso are rejected before any cache lookup; the scratch Octets
				// only receives the stripped name.
				if ( SplitAccount(argument.account, new Octets()))
				{
					throw new CErrorCodeException(ErrorCode.ERR_COMMUNICATION, "ticket logon using cahce is not supported!", 0);

				}
				
				// GetPasswd fills result from the cache; a miss ends the login with
				// ERR_COMMUNICATION.
				if (!Passwd.GetInstance().GetPasswd(argument.account, result))
					throw new CErrorCodeException(ErrorCode.ERR_COMMUNICATION, "no MatrixPasswd cache!", 0);

				try
				{
					AuAgentServer.GetLog().info(
							"user(account=" + argument.account.getString() + ",id=" + result.userid + ")," + "algorithm=" + Integer.toHexString(result.algorithm)
									+ ",loginip=" + GAuthClient.getIP(argument.loginip) + " use MatrixPasswd cache");
				}
				catch (Exception e)
				{
					AuAgentServer.GetLog().error("MatrixPasswd account.getString() Exception:" + e.getMessage());
				}

				// When the forbid check reports true, no further reply is sent from here.
				if (ForbidHandler.CheckBeForbid(client_sid, link_session, result.userid))
				{
					return;
				}

				// Same order as in Client: keep the old response, install the cached one, then
				// hash it with the challenge and compare.
				Octets response = new Octets(info.response);
				info.response.replace(result.response);
				info.userid = result.userid;
				info.algorithm = result.algorithm;

				CalcResponse(argument, result);

				if (!result.response.equals(response))
				{
					if (!server.LoginLimitAdd(info.account))
						throw new CErrorCodeException(ErrorCode.ERR_ID_LOCK, "input invalid password exceed LoginLimit", result.userid);
					else
						throw new CErrorCodeException(ErrorCode.ERR_INVALID_PASSWORD, "invalid password!", result.userid);
				}
			}
			catch (CErrorCodeException e)
			{
				server.SessionError(link_session, client_sid, e.getCode(), e.getInfo(), e.getUserid());
				return;
			}

			// SSO 账号直接返回结果
			if ( SplitAccount(argument.account, new Octets()))
			{
				SendAgentMatrixPasswd_re(result, info);
				return;
			}
			
			// 下面确定下一步提交的协议类型
			switch (result.algorithm & ALGORITHM_MASK_HIGH)
			{
			case ALGORITHM_CARD:
			{
				CardChecker checker = new CardChecker(result.userid, GAuthClient.bswap(argument.loginip), result.matrix.getBytes());
				SendAgentMatrixChallenge(result.algorithm, checker, result.userid);
				break;
			}
			case ALGORITHM_HANDSET:
			{
				MatrixChecker checker = MobileCheckerFactory.GetInstance().Create(result.userid, GAuthClient.bswap(argument.loginip), result.algorithm, result.matrix);
				SendAgentMatrixChallenge(result.algorithm, checker, result.userid);
				break;
			}
			default:
				SendAgentMatrixPasswd_re(result, info);
			}
		}
	}

	/**
	 * Builds the final reply from the session's account and response plus the result's code and
	 * id, with reserved fields zeroed. Only a failed send is logged, after the client mapping is
	 * removed.
	 */
	private void SendAgentMatrixPasswd_re(MatrixPasswdRes result, SessionInfo info)
	{
		AuAgentServer server = AuAgentServer.GetInstance();
		AgentMatrixPasswd_Re re = (AgentMatrixPasswd_Re) Protocol.Create("AgentMatrixPasswd_Re");

		re.localsid = client_sid;
		re.retcode = result.retcode;
		re.userid = result.userid;
		re.Setup(info.account, info.response);
		re.reserved1 = 0;
		re.reserved2 = 0;
		
		if (!server.Send(link_session, re))
		{
			AuAgentServer.RemoveMap(link_session, client_sid);
			AuAgentServer.GetLog().error(
					"user(id=" + result.userid + ") send AgentMatrixPasswd_Re to link failed,retcode=" + result.retcode + ",client_sid="
							+ client_sid);
		}
	}

	private void SendAgentMatrixChallenge(int algorithm, MatrixChecker checker, int userid)
	{
		AgentMatrixChallenge challenge = (AgentMatrixChallenge) Protocol.Create("AGENTMATRIXCHALLENGE");
		AuAgentServer server = AuAgentServer.GetInstance();

		challenge.localsid = client_sid;
		challenge.algorithm = algorithm;
		// The nonce sent to the client comes from the same checker that is registered below.
		challenge.nonce = checker.Challenge();

		// Registered before the send, so the checker is in place once the challenge leaves; a
		// failed send then removes the client mapping.
		server.AddChecker(link_session, client_sid, checker);
		
		if (!server.Send(link_session, challenge))
		{
			AuAgentServer.RemoveMap(link_session, client_sid);
			AuAgentServer.GetLog().error(
					"user(id= " + userid + ") send AgentMatrixChallenge to link failed,client_sid=" + client_sid + ",algorithm=" + algorithm + ",nonce="
							+ challenge.nonce);
		}
	}

	private void CalcResponse(MatrixPasswdArg argument, MatrixPasswdRes result)
	{
		// Keys HMAC-MD5 with the response from au or the cache and hashes the challenge. The
		// digest is written back into result.response, so after this call that buffer holds the
		// hash rather than the key.
		HMAC_MD5Hash md5hash = (HMAC_MD5Hash) Security.Create("HMAC_MD5HASH");

		md5hash.SetParameter(result.response);
		md5hash.Update(argument.challenge);
		md5hash.Final(result.response);
	}

	public static boolean SplitAccount(Octets orgAccount, Octets account)
	{
		final String orgNameSuffix = "@sso";
		// ISO-8859-1 maps each byte to one char, so string lengths and substring positions match
		// byte positions.
		String orgName = orgAccount.getString("ISO-8859-1");

		// Example: "user1@SSO" has length 9 and its last 4 chars match ignoring case, so account
		// becomes "user1" and true is returned; "@sso" alone has length 4 and returns false.
		if (orgName.length() > 4 && orgName.substring(orgName.length()- 4, orgName.length()).equalsIgnoreCase(orgNameSuffix))
		{
			try
			{
				account.replace(orgName.substring(0, orgName.length() - 4).getBytes("ISO-8859-1"));
			}
			catch (Exception e)
			{
				// An encoding failure is only printed; true is still returned.
				e.printStackTrace();
			}
			return true;
		}
		
		return false;
	}
	
	public void OnTimeout()
	{
		MatrixPasswdArg argument = (MatrixPasswdArg) this.argument;
		try
		{
			AuAgentServer.GetLog().info(
					"MatrixPasswd timeout!user(account=" + argument.account.getString() + ")," + "loginip=" + GAuthClient.getIP(argument.loginip) + ",localsid="
							+ client_sid);
		}
		catch (Exception e)
		{
			AuAgentServer.GetLog().error("MatrixPasswd account.getString() Exception:" + e.getMessage());
		}
		// The timeout counts toward the limit even when the cache then completes the login.
		GAuthClient.GetInstance().TimeoutLimitAdd(1);

		try
		{
			// Falls back to the cache; the flag inside TryResponse stops this from answering a
			// second time.
			TryResponse();
		}
		catch (Exception e)
		{
			AuAgentServer.GetLog().error("MatrixPasswd Timeout Exception:" + e.getMessage());
		}
	}
}
