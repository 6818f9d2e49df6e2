/*
 * Handles the authentication server's reply to a password-matrix login request and decides whether
 * the linked client session is logged in, refused or sent a second-factor challenge. Client takes
 * the live reply: it checks forbids and overload, and may cache the reply. It then recomputes the
 * expected response from the challenge and compares it with the one the client sent. OnTimeout
 * calls TryResponse, which runs the same check once from the cached reply. Both paths share the
 * session's SessionInfo, looked up by link_session and client_sid. They finish through
 * SendAgentMatrixPasswd_re, SendAgentMatrixChallenge or SessionError.
 */
package protocol;

import com.goldhuman.Common.Octets;
import com.goldhuman.Common.Security.HMAC_MD5Hash;
import com.goldhuman.Common.Security.Security;
import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.ProtocolException;
import com.goldhuman.IO.Protocol.Rpc;
import com.goldhuman.IO.Protocol.Session;

public final class MatrixPasswd2 extends Rpc
{
	/**
	 * Link connection and client session id that together key the SessionInfo and every reply sent
	 * back to the link.
	 */
	public Session	link_session;
	public int		client_sid;

	public void Server(Data argument, Data result) throws ProtocolException
	{
	}

	public void Client(Data argument, Data result) throws ProtocolException
	{
		MatrixPasswd2Arg arg = (MatrixPasswd2Arg)argument;
		MatrixPasswd2Res res = (MatrixPasswd2Res)result;
		try
		{
			// account.getString() can throw, so the log line is guarded and a failure only logs an
			// error.
			AuAgentServer.GetLog().info("user(account=" + arg.account.getString() + ",userid=" + res.userid + ") receive MatrixPasswd2 from au,algorithm=0x" + Integer.toHexString(res.algorithm) + ",loginip="+GAuthClient.getIP(arg.loginip));
		}
		catch(Exception e)
		{
			AuAgentServer.GetLog().error("MatrixPasswd2 account.getString() Exception:" + e.getMessage());
		}		
		AuAgentServer   server = AuAgentServer.GetInstance();
		SessionInfo		info = server.GetSessionInfo(link_session, client_sid);

		// A vanished session gets no reply at all, not even an error.
		if( null == info ) //会话不存在
			return;
		// When a forbid applies, ForbidHandler handles it and the session's map entry is dropped
		// here.
		if(ForbidHandler.ProcessForbidInfo(client_sid, link_session, res.userid, res.forbid))
		{
			AuAgentServer.RemoveMap(link_session, client_sid);
			return;
		}
		// Without ALGORITHM_GM_ACCOUNT the overload rule applies. A negative overload turns it off.
		// Otherwise the login is refused with 39 once the user map holds overload or more entries.
		if((res.algorithm & MatrixPasswd.ALGORITHM_GM_ACCOUNT) == 0 && AuAgentServer.overload >= 0
				&& AuAgentServer.overload <= AuAgentServer.GetUsermap().size())
		{
			//需要检查超载，可以没有超载
			AuAgentServer.GetInstance()
					.SessionError(link_session, client_sid, ErrorCode.ERR_SERVER_OVERLOAD, "Server Overload", -1);
			return;
		}

		int algorithmType = 0;
		try
		{
			// The high 16 bits select the login type. For example, algorithm 0x50900 gives
			// ALGORITHM_USBKEY2.
			algorithmType = res.algorithm & MatrixPasswd.ALGORITHM_MASK_HIGH;

			// A nonzero retcode from the server goes straight to SessionError, before anything is
			// cached.
			if( res.retcode != 0 )
				throw new CErrorCodeException(res.retcode, "MatrixPasswd2 failed!", res.userid);
			// With NOCACHE clear, the reply is stored in the caches that TryResponse reads. With
			// NOCACHE set and TICKET clear, the cached password is dropped instead.
			if ((res.algorithm & MatrixPasswd.ALGORITHM_OPT_NOCACHE) == 0)
			{
				//au要求agent cache，cache密码
				Passwd.GetInstance().SetPasswd(arg.account,res);	
				if(algorithmType == MatrixPasswd.ALGORITHM_USBKEY2)
					UsbKeyCache.GetInstance().SetUsbKeyInfo(res.userid,res);
				else if(algorithmType == MatrixPasswd.ALGORITHM_PHONETOKEN)
					PhoneTokenCache.GetInstance().SetPhoneTokenInfo(res.userid, res);
			}
			else if((res.algorithm & MatrixPasswd.ALGORITHM_OPT_TICKET) == 0 )
			{
				//删除password缓存
				Passwd.GetPasswdmap().remove(arg.account);
			}
			// info.response holds the client's response on entry. Its copy is taken before it is
			// overwritten with the server's value, because that value is later sent back to the
			// link and CalcResponse then overwrites res.response in place.
			Octets response = new Octets(info.response); //保存原值
			info.response.replace(res.response);
			info.userid = res.userid;  //userid至少提前用到了
			info.algorithm = res.algorithm; //采用的算法，用于logger使用
			CalcResponse(arg,res);
			// The client's saved response must equal the HMAC of the server value over the
			// challenge.
			if(!res.response.equals(response) )
			{
				AuAgentServer.GetLog().info("Password validated error! userid = " + res.userid);
				// For a USB key, a mismatch may still be a valid key response, and
				// CheckUsbPasswd decides that.
				if(algorithmType == MatrixPasswd.ALGORITHM_USBKEY2)
				{
					Octets newResponse = new Octets();
					Octets lastUsedElecNumber = new Octets();
					// On a match, newResponse and lastUsedElecNumber are filled by the USB key
					// calculation.
					if(CheckUsbPasswd(response,newResponse,lastUsedElecNumber))
					{
						// An electronic number equal to the last one the server reports as used is
						// rejected as a replay.
						if( lastUsedElecNumber.equals(res.last_used_elec_number) )
							throw new CErrorCodeException(ErrorCode.ERR_ELEC_NUMBER_USED,"this elec number be used",res.userid);
						
						info.isElecLogin = true;
						info.response.replace(newResponse);
						UsbKeyCache.GetInstance().SetUsedElecNumber(res.userid,lastUsedElecNumber);
						SendAgentMatrixPasswd_re(res,info);
						return;
					}		
				}				
				// Each wrong password counts toward the account's login limit. Once LoginLimitAdd
				// refuses, the error becomes ERR_ID_LOCK instead of ERR_INVALID_PASSWORD.
				if( !AuAgentServer.GetInstance().LoginLimitAdd(info.account))
					throw new CErrorCodeException(ErrorCode.ERR_ID_LOCK, "input invalid password exceed LoginLimit",res.userid);
				throw new CErrorCodeException(ErrorCode.ERR_INVALID_PASSWORD, "invalid password!",res.userid);
			}
		}
		catch(CErrorCodeException e)
		{
			server.SessionError(link_session, client_sid ,e.getCode(),e.getInfo(),e.getUserid());
			return;
		}
		// When SplitAccount reports a ticket account, no second factor is asked and success is
		// answered directly.
		if(MatrixPasswd.SplitAccount(arg.account,new Octets()))//票据登录
		{
			SendAgentMatrixPasswd_re(res,info);
			return;
		}
		// Card, handset and phone-token types get a challenge through a checker. All other types,
		// such as USB key or plain password, are answered at once.
		switch(algorithmType)
		{
			case MatrixPasswd.ALGORITHM_HANDSET: //动态口令手机版
				MatrixChecker checker = MobileCheckerFactory.GetInstance().Create(res.userid,GAuthClient.bswap(arg.loginip),res.algorithm,res.matrix);
				SendAgentMatrixChallenge(res.algorithm,checker,res.userid);
				break;
			case MatrixPasswd.ALGORITHM_PHONETOKEN:  //手机令牌
				// The token period is (currenttime - rtime) / 32 with integer division. For
				// example, 3200 - 0 gives period 100.
				PhoneTokenChecker phoneTokenChecker = new PhoneTokenChecker(res.userid,GAuthClient.bswap(arg.loginip),res.seed,((res.currenttime - res.rtime)/32));
				SendAgentMatrixChallenge(res.algorithm,phoneTokenChecker,res.userid);	
				break;
			case MatrixPasswd.ALGORITHM_CARD: //密保卡
				CardChecker cardChecker = new CardChecker(res.userid,GAuthClient.bswap(arg.loginip),res.matrix.getBytes());
				SendAgentMatrixChallenge(res.algorithm,cardChecker,res.userid);
				break;	
			default: //动态口令 or usbkey
				SendAgentMatrixPasswd_re(res,info);
				break;
		}
	}

	/**
	 * Answers from the cached reply when no live reply came. flag makes the body run at most once
	 * per instance, and it is set under the instance lock, so concurrent callers return early.
	 */
	public void TryResponse() throws ProtocolException
	{
		synchronized(this)
		{
			if (false == flag.booleanValue())
			{
				flag = true;
			}
			else
				return;
			AuAgentServer   server = AuAgentServer.GetInstance();
			SessionInfo		info = server.GetSessionInfo(link_session, client_sid);

			if( null == info ) //会话不存在
				return;
			MatrixPasswd2Arg arg = (MatrixPasswd2Arg)argument;
			MatrixPasswd2Res res = (MatrixPasswd2Res)result;
			try
			{
				// Ticket logins are never cached, so they fail here with ERR_COMMUNICATION.
				if(MatrixPasswd.SplitAccount(arg.account,new Octets()))
				{
					throw new CErrorCodeException(ErrorCode.ERR_COMMUNICATION,"ticket logon using cahce is not supported!",0);
				}
				// GetPasswd fills res from the password cache, and a miss is reported with userid
				// 0.
				if( !Passwd.GetInstance().GetPasswd(arg.account,res))
					throw new CErrorCodeException(ErrorCode.ERR_COMMUNICATION,"no MatrixPasswd2 cache!",0);
				try
				{
					AuAgentServer.GetLog().info("user(account=" + arg.account.getString() + ",id=" + res.userid + "),algorithm=" + Integer.toHexString(res.algorithm) + ",loginip="+GAuthClient.getIP(arg.loginip)+" use MatrixPasswd2 cache");
				}
				catch(Exception e)
				{
					AuAgentServer.GetLog().error("MatrixPasswd2 account.getString() Exception:" + e.getMessage());
				}			
				// CheckBeForbid handles a forbidden user itself, so this method only stops.
				if( ForbidHandler.CheckBeForbid(client_sid, link_session,res.userid) )
				{
					return;
				}
				Octets response = new Octets(info.response); //保存原值
				info.response.replace(res.response);
				info.userid = res.userid;  //userid至少提前用到了
				info.algorithm = res.algorithm; //采用的算法，用于logger使用
				CalcResponse(arg,res);
			
				if( !res.response.equals(response) )
				{
					AuAgentServer.GetLog().info("Password validated error with cache! userid = " + res.userid);
					Octets newResponse = new Octets();
					Octets lastUsedElecNumber = new Octets();
					Octets usedElecNumber = new Octets();
					if ((res.algorithm & MatrixPasswd.ALGORITHM_MASK_HIGH) == MatrixPasswd.ALGORITHM_USBKEY2)
					{
						// The USB cache must refill seed, pin and times into res, because
						// CheckUsbPasswd reads them from the same result object.
						if( !UsbKeyCache.GetInstance().GetUsbKeyInfo(res.userid,res) )
							throw new CErrorCodeException(ErrorCode.ERR_COMMUNICATION,"no keyinfo at usb cache!",0);	
						if(CheckUsbPasswd(response,newResponse,lastUsedElecNumber))
						{
							UsbKeyCache.GetInstance().GetUsedElecNumber(res.userid,usedElecNumber);
							// An empty stored number means no earlier use is recorded, so the
							// replay check is skipped.
							if(usedElecNumber.size() > 0  && lastUsedElecNumber.equals(usedElecNumber))
								throw new CErrorCodeException(ErrorCode.ERR_ELEC_NUMBER_USED,"this elec number be used",res.userid);
							info.response = newResponse;
							info.isElecLogin = true;
							UsbKeyCache.GetInstance().SetUsedElecNumber(res.userid,lastUsedElecNumber);
							SendAgentMatrixPasswd_re(res,info);
							return;
						}		
					}				
					if( !AuAgentServer.GetInstance().LoginLimitAdd(info.account))
						throw new CErrorCodeException(ErrorCode.ERR_ID_LOCK, "input invalid password exceed LoginLimit",res.userid);
					throw new CErrorCodeException(ErrorCode.ERR_INVALID_PASSWORD, "invalid password!",res.userid);
				}
			}
			catch (CErrorCodeException e)
			{
				server.SessionError(link_session, client_sid, e.getCode(), e.getInfo(), e.getUserid());
				return;
			}
			int algorithmType = res.algorithm & MatrixPasswd.ALGORITHM_MASK_HIGH;
			switch( algorithmType )
			{
				case MatrixPasswd.ALGORITHM_CARD: //密保卡
					CardChecker cardChecker = new CardChecker(res.userid,GAuthClient.bswap(arg.loginip),res.matrix.getBytes());
					SendAgentMatrixChallenge(res.algorithm,cardChecker,res.userid);
					break;
				case MatrixPasswd.ALGORITHM_HANDSET:
					MatrixChecker matrixChecker = MobileCheckerFactory.GetInstance().Create(res.userid,GAuthClient.bswap(arg.loginip),res.algorithm,res.matrix);
					SendAgentMatrixChallenge(res.algorithm,matrixChecker,res.userid);
					break;
				case MatrixPasswd.ALGORITHM_PHONETOKEN:
					// Phone-token data comes from its own cache. Without it the session gets
					// ERR_COMMUNICATION.
					if( !PhoneTokenCache.GetInstance().GetPhoneTokenInfo(res.userid,res) )
					{
						server.SessionError(link_session, client_sid ,ErrorCode.ERR_COMMUNICATION,"no keyinfo at usb cache!",0);
						return;
					}
					
					AuAgentServer.GetLog().info("SendAgentMatrixChallenge to link using cache!");
					PhoneTokenChecker phoneTokenChecker = new PhoneTokenChecker(res.userid,GAuthClient.bswap(arg.loginip),res.seed,((res.currenttime - res.rtime)/32));
					SendAgentMatrixChallenge(res.algorithm,phoneTokenChecker,res.userid);	
					break;
				default:
					SendAgentMatrixPasswd_re(res,info);
					break;
			}
		}
	}
	/**
	 * Sends the login result to the link, carrying info.account and info.response. A failed send
	 * drops the session's map entry and logs.
	 */
	private void SendAgentMatrixPasswd_re(MatrixPasswd2Res res, SessionInfo info)
	{
		AgentMatrixPasswd_Re re = (AgentMatrixPasswd_Re)Protocol.Create("AgentMatrixPasswd_Re");
		re.localsid = client_sid;
		re.retcode = res.retcode;
		re.userid = res.userid;
		re.Setup(info.account, info.response);
		re.reserved1 = 0;
		re.reserved2 = 0;
		if (!(AuAgentServer.GetInstance().Send(link_session, re)))
		{
			AuAgentServer.RemoveMap(link_session, client_sid);
			AuAgentServer.GetLog().error("user(id=" + res.userid + ") send AgentMatrixPasswd_Re to link failed,retcode=" + res.retcode	+ ",client_sid=" + client_sid);
		}
	}

	/**
	 * Gets a nonce from the checker and registers the checker under this session before sending
	 * the challenge. If the send fails, the session entry is removed.
	 */
	private void SendAgentMatrixChallenge(int algorithm,MatrixChecker checker,int userid)
	{
		AgentMatrixChallenge agentMatrixChallenge = (AgentMatrixChallenge)Protocol.Create("AGENTMATRIXCHALLENGE");

		agentMatrixChallenge.localsid = client_sid;
		agentMatrixChallenge.algorithm = algorithm;
		agentMatrixChallenge.nonce  = checker.Challenge();
		AuAgentServer server = AuAgentServer.GetInstance();
		server.AddChecker(link_session,client_sid,checker);
		if( !server.Send(link_session, agentMatrixChallenge) )
		{
			AuAgentServer.RemoveMap(link_session, client_sid);
			AuAgentServer.GetLog().error("user(id= "+userid+") send AgentMatrixChallenge to link failed,client_sid="+client_sid+",algorithm="+algorithm+",nonce="+agentMatrixChallenge.nonce);
		}
	}

	/**
	 * Writes the HMAC-MD5 of arg.challenge, keyed by the current res.response, back into
	 * res.response, overwriting the key. Callers must save that value first.
	 */
	private void CalcResponse(MatrixPasswd2Arg arg, MatrixPasswd2Res res)
	{
		HMAC_MD5Hash hash = (HMAC_MD5Hash) Security.Create("HMAC_MD5HASH");

		hash.SetParameter(res.response);
		hash.Update(arg.challenge);
		hash.Final(res.response);
	}

	/**
	 * Tries the USB key calculation for the current period, then period - 1, then period + 1, and
	 * returns true on the first match. For period 100 it tries 100, 99 and 101. The output octets
	 * hold the values from the last attempt.
	 */
	boolean CheckUsbPasswd(Octets response,Octets newResponse,Octets lastUsedElecNumber)
	{
		MatrixPasswd2Arg marg = (MatrixPasswd2Arg)argument;
		MatrixPasswd2Res mres = (MatrixPasswd2Res)result;
		int checkPeriod = (mres.currenttime - mres.rtime)/32;
		UsbKey key = new UsbKey(mres.seed,mres.pin,checkPeriod);
		Octets keyResponse = new Octets();
		key.CalcResponse(marg.account,marg.challenge,newResponse,keyResponse,lastUsedElecNumber);
		if(!keyResponse.equals(response))
		{
			UsbKey key1 = new UsbKey(mres.seed,mres.pin,checkPeriod - 1);
			key1.CalcResponse(marg.account,marg.challenge,newResponse,keyResponse,lastUsedElecNumber);
			if(!keyResponse.equals(response))
			{
				UsbKey key2 = new UsbKey(mres.seed,mres.pin,checkPeriod + 1);
				key2.CalcResponse(marg.account,marg.challenge,newResponse,keyResponse,lastUsedElecNumber);
				if(!keyResponse.equals(response))
					return false;
			}
		
		}
		return true;
	}

	/**
	 * Guard for TryResponse. It starts false and is set true by the first call.
	 */
	private Boolean flag = false;

	/**
	 * Logs the timeout and counts it with TimeoutLimitAdd(1), then falls back to the cache through
	 * TryResponse. Any exception from that is only logged.
	 */
	public void OnTimeout()
	{
		MatrixPasswd2Arg arg = (MatrixPasswd2Arg)argument;
		try
		{
			AuAgentServer.GetLog().info("MatrixPasswd2 timeout!user(account=" + arg.account.getString() + "),loginip="
					+ GAuthClient.getIP(arg.loginip) + ",localsid=" + client_sid);
		}
		catch(Exception e)
		{
			AuAgentServer.GetLog().error("MatrixPasswd2 account.getString() Exception:" + e.getMessage());
		}
		GAuthClient.GetInstance().TimeoutLimitAdd(1);
		try
		{
			TryResponse();
		}
		catch(Exception ex)
		{
			AuAgentServer.GetLog().error("MatrixPasswd2 Timeout Exception:" + ex.getMessage());
		}
	}
}
