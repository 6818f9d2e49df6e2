/*
 * Completes the second step of a login: the link sends the card or phone-token answer under the
 * same localsid. Process fetches the SessionInfo stored for that session and localsid, picks the
 * check from the high bits of its algorithm, and replies with AgentMatrixPasswd_Re with retcode 0
 * when the answer passes. Each failure ends in SessionError with a specific code. Wrong answers
 * also report MatrixFailure with weight 1 to au and count against a per-user limiter.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.Common.Octets;
import com.goldhuman.IO.Protocol.Manager;
import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.ProtocolException;
import com.goldhuman.IO.Protocol.Session;

/*
 * 本类分为以下几种情况：1.动态口令->mibaocard   2.手机动态口令->elecnumber
 * 1.动态口令校验，通过AuAgentServer::GetSessionInfo()方法获取SessionInfo，并用其中的checker
 *   进行校验；
 * 2.手机动态口令校验，校验通过后还检查该口令是否已被同一用户使用过。
 * 校验通过则发送AgentMatrixPasswd_Re协议到link。
 */
public final class AgentMatrixResponse extends Protocol
{
	public int localsid; // session sequence number
	public int response; // mibaocard ,elecnumber等等

	public OctetsStream  marshal(OctetsStream _os_)
	{
		_os_.marshal( localsid );
		_os_.marshal( response );
		return _os_;
	}

	public OctetsStream  unmarshal(OctetsStream _os_)
               throws MarshalException
	{
		localsid=_os_.unmarshal_int();	
		response=_os_.unmarshal_int();	
		return _os_;
	}

	public Object clone()
	{
		try
		{
			// Both fields are ints, so the shallow super.clone is a full copy.
			return super.clone();
		}catch(Exception ex)
		{
			return null;
		}
	}

	public void Process( Manager manager,Session session) 
               throws ProtocolException
	{
		AuAgentServer auagent=AuAgentServer.GetInstance();
		GAuthClient gauth=GAuthClient.GetInstance();
		
	    SessionInfo sessioninfo = auagent.GetSessionInfo(session,localsid);  // 根据linksid_clientsid获取SessionInfo
	    // A missing entry is answered with ERR_COMMUNICATION and userid 0, since no user is known
	    // at this point.
	    if(null == sessioninfo)
	    {
	    	auagent.SessionError(session,localsid,ErrorCode.ERR_COMMUNICATION,"SessionInfo is null!",0);
	    	return;
	    }
        // Only the card and phone-token types run a check; any other value goes straight to the
        // success reply.
        int authType = sessioninfo.algorithm & MatrixPasswd.ALGORITHM_MASK_HIGH;   // 获取ID方式
		if(authType == MatrixPasswd.ALGORITHM_CARD)  // MiBaoCard ID
		{
	        if(null == sessioninfo.checker) // MiBaoCardChecker
	        {
	        	auagent.SessionError(session,localsid,ErrorCode.ERR_COMMUNICATION,"MiBao Card Checker is null!",sessioninfo.userid);
	        	return;
	        }
	        if ( null !=sessioninfo.checker)
	        {
        	    // The limit is asked before Verify, so a user already over the limit gets
        	    // ERR_MATRIXLIMIT without the card being checked.
        	    if(!AuAgentServer.GetInstance().MatrixLimitAsk(sessioninfo.userid))
        	    {
        	            AuAgentServer.GetInstance().SessionError(session,localsid,ErrorCode.ERR_MATRIXLIMIT,"exceed MatrixSpeedLimit",sessioninfo.userid);
        	            return;
        	    } 
		
		        if(!sessioninfo.checker.Verify(response))   //比较密保卡
		        {
		          MatrixFailure matrixf = (MatrixFailure)Protocol.Create("MATRIXFAILURE");
		          matrixf.userid = sessioninfo.checker.GetUid();
		          matrixf.loginip = sessioninfo.checker.GetIp();
		          matrixf.weight = 1;	
		          if(!gauth.Send(matrixf))
	    	      {      	
	                    auagent.GetLog().error("user(id="+matrixf.userid+") send MatrixFailure to au failed,loginip="+GAuthClient.getIP(matrixf.loginip)+",weigth="+matrixf.weight);
	      	      }
		
		          // After a wrong answer, MatrixLimitAdd counts the failure. If it returns false
		          // the reply is ERR_MATRIXLIMIT, otherwise ERR_MATRIXFAILURE; a failed
		          // MatrixFailure send is only logged.
		          if(!AuAgentServer.GetInstance().MatrixLimitAdd( sessioninfo.userid)) //校验失败，密保次数+1
		          {
			        auagent.SessionError(session,localsid,ErrorCode.ERR_MATRIXLIMIT,"exceed MatrixSpeedLimit",sessioninfo.userid);
			        return;
	    	      }
		        auagent.SessionError(session,localsid,ErrorCode.ERR_MATRIXFAILURE,"invalid mibao card",sessioninfo.userid);
		        return;
		        }
	        }
		}
		else if(authType == MatrixPasswd.ALGORITHM_PHONETOKEN)  // ElecNumber ID
		{
		    if(null == sessioninfo.checker) // PhoneTokenChecker
		    {
		    	auagent.SessionError(session,localsid,ErrorCode.ERR_COMMUNICATION,"Phone Token Checker is null!",sessioninfo.userid);
		    	return;
		    }
		    // Same order as the card path, using the phone token limiter with ERR_PHONETOKEN_LOCK
		    // and ERR_PHONETOKENFAILURE.
		    if(!AuAgentServer.GetInstance().PhoneTokenLimitAsk(sessioninfo.userid))
		    {
		    	auagent.SessionError(session,localsid,ErrorCode.ERR_PHONETOKEN_LOCK,"exceed PhoneTokenSpeedLimit",sessioninfo.userid);
		    	return;
		    }
		    if(!sessioninfo.checker.Verify(response))
		    {
		    	MatrixFailure matrixf = (MatrixFailure)Protocol.Create("MATRIXFAILURE");
		        matrixf.userid = sessioninfo.checker.GetUid();
		        matrixf.loginip = sessioninfo.checker.GetIp();
		        matrixf.weight = 1;	
		        if(!gauth.Send(matrixf))
		        {      	
	                AuAgentServer.GetLog().error("user(id="+matrixf.userid+") send MatrixFailure to au failed,loginip="+GAuthClient.getIP(matrixf.loginip)+",weigth="+matrixf.weight);
		        }

		        if(!AuAgentServer.GetInstance().PhoneTokenLimitAdd(sessioninfo.userid))
		        {
		        	auagent.SessionError(session,localsid,ErrorCode.ERR_PHONETOKEN_LOCK,"exceed PhoneTokenSpeedLimit",sessioninfo.userid);
		        	return;
		        }
		        auagent.SessionError(session,localsid,ErrorCode.ERR_PHONETOKENFAILURE,"invalid mobile code",sessioninfo.userid);
		        return;	
		    }
		    
		    // 将口令转换为6位数字字符串
		    String elecNumberStr = "";
            // Digits are peeled off from 100000 down to 1, which zero-pads small values: 42 gives
            // 0,0,0,0,4,2, so "000042". Values from 0 to 999999 always give six digits. The loop
            // overwrites the response field, which holds 0 when it ends.
            int   length = 6, divtemp = 100000;
            for(int i=0; i<length;i++)
            {
                int sub = response/divtemp;
                elecNumberStr += sub;
                response = response%divtemp;
                divtemp /= 10;
            }
            Octets elec = new Octets(elecNumberStr.getBytes());

            // 验证完校验码后，检测用户是否曾经利用同一token进行过登录
            Octets elecNumber = new Octets();
            // The code last stored for this user is compared with the new one; a match is rejected
            // as ERR_ELEC_NUMBER_USED, and otherwise the new code is recorded for the next
            // comparison.
            if(PhoneTokenCache.GetInstance().GetUsedElecNumber(sessioninfo.userid, elecNumber))
            {
        	    if(elecNumber.equals(elec))  // 相同的口令
        	    {
        	    	auagent.SessionError(session,localsid,ErrorCode.ERR_ELEC_NUMBER_USED,"phone token used",sessioninfo.userid);
        	    	return;
        	    }
            }
            PhoneTokenCache.GetInstance().SetUsedElecNumber(sessioninfo.userid, elec);    //记录已使用的口令
        }
	    
		AuAgentServer.GetLog().info("user(id="+sessioninfo.userid+") receive AgentMatrixResponse from link, valid mibao card or phone token");
			
		AgentMatrixPasswd_Re agentmatrixpasswd_re=(AgentMatrixPasswd_Re)Protocol.Create("AGENTMATRIXPASSWD_RE");
		agentmatrixpasswd_re.localsid=localsid;
 		agentmatrixpasswd_re.retcode=0;
		// userid comes from the checker rather than from sessioninfo.userid, and the reply carries
		// the account and response saved by AgentMatrixPasswd.
		agentmatrixpasswd_re.userid=sessioninfo.checker.GetUid();    
		agentmatrixpasswd_re.Setup(sessioninfo.account,sessioninfo.response);
        agentmatrixpasswd_re.reserved1=0;
        agentmatrixpasswd_re.reserved2=0;

		// 校验成功后发送给link
		if(!auagent.Send(session,agentmatrixpasswd_re))
		{
		    // A failed send drops the SessionInfo entry; after a successful send the entry stays
		    // in the map.
		    AuAgentServer.RemoveMap(session,localsid); 
			AuAgentServer.GetLog().error("user(id="+agentmatrixpasswd_re.userid+") send AgentMatrixResponse to link failed,client_sid="+agentmatrixpasswd_re.localsid+",retcode="+agentmatrixpasswd_re.retcode);
		}
	}
}
