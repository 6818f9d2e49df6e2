/*
 * Handles a login request from a link. The fields are decoded, the account is rate-limited, and a
 * SessionInfo holding account, response and challenge is stored under the link session and
 * localsid so that a later AgentMatrixResponse can find it. Process then sends one of three
 * requests to the au side: JoinMatrixPasswdReq when the account names a configured third party,
 * MatrixPasswd2 or MatrixPasswd (chosen by gauth.isabroad) when reserved1 is 0, and MatrixToken
 * otherwise. When a request cannot be sent, its timeout or response path runs at once instead of
 * waiting.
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

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * 本协议在登录限速检查通过后，用当前数据创建SessionInfo并保存在AuAgent上下文中，
 * 再根据账号类型向au发送第三方校验、密码校验或动态令牌校验请求。
 */
public final class AgentMatrixPasswd extends Protocol
{
	public int localsid;   // session sequence number
	public Octets account = new Octets();
	public Octets challenge = new Octets();
	public Octets response = new Octets();
	public int loginip;
    public int reserved1;
    public int reserved2;

	public OctetsStream marshal(OctetsStream _os_)
	{
		_os_.marshal( localsid );
		_os_.marshal( account );
		_os_.marshal( challenge );
		_os_.marshal( response );
		_os_.marshal( loginip );
		_os_.marshal( reserved1 );
		_os_.marshal( reserved2 );
		return _os_;
	}

	public OctetsStream unmarshal(OctetsStream _os_)
               throws MarshalException
	{
		// Any decode error, such as a truncated stream, is logged and rethrown as a plain
		// MarshalException, so the caller sees one exception type.
		try
		{
		    localsid=_os_.unmarshal_int();
		    _os_.unmarshal( account );	
		    _os_.unmarshal( challenge );
		    _os_.unmarshal( response );
		    loginip=_os_.unmarshal_int();	
		    reserved1=_os_.unmarshal_int();
		    reserved2=_os_.unmarshal_int();
		}catch(Exception ex)
		{
	       AuAgentServer.GetLog().info("Agent unmarshal AgentMatrixPasswd error!!");
	       AuAgentServer.GetLog().info(ex);
	       throw new MarshalException();
		}
	
		return _os_;
	}

	public Object clone()
	{
		try
		{
			// The three Octets fields are cloned individually because super.clone copies only
			// their references.
			AgentMatrixPasswd o=(AgentMatrixPasswd)super.clone();
			o.account=(Octets)account.clone();
			o.challenge=(Octets)challenge.clone();
			o.response=(Octets)response.clone();
			return o;
		}catch(Exception ex)
		{
			return null;
		}
	}

	//
    // 返回第三方校验码，若账号名不包含第三方部分，则返回 -1
	// 算法：
	// 1.若格式不合法，或者在配置文件中没有找到对应的第三方，返回 -1
	// 2.如果账号中包含@后面的字符串，且在配置文件中找到对应第三方，则返回对应第三方校验码
	//
	public static Integer GetCheckType(String userid)
	{
       // 查找 "@" + "\w+"
       Integer checktype = null;
       // Strings of three characters or fewer return -1 before any matching; a null userid throws
       // NullPointerException here.
       if(userid.length()<=3) return -1;
       Pattern p = Pattern.compile("@\\w+");
       Matcher m = p.matcher(userid);
       // Each @word match is tried in order, and the first whose name is in thirdpartymap wins:
       // bob@abc with abc->2 returns 2, while bob@zzz with no entry returns -1.
       while(m.find())
       {
           String str = m.group();
           checktype = AuAgentServer.thirdpartymap.get(str.substring(1, str.length()));
           if(checktype != null) break;
       }
       if(checktype == null) checktype = -1;
       return checktype;
       
	}
	
	public void Process( Manager manager,Session session) 
               throws ProtocolException
	{
		String username = "";
		try
		{
			// ISO-8859-1 maps each byte to one char, so the raw account bytes survive. If the
			// conversion failed, username would stay empty, which only affects logging and gives
			// -1 from GetCheckType.
			username = new String(account.getBytes(),"ISO-8859-1");  //转换为String，并转回原始码相，进行处理
			AuAgentServer.GetLog().info("user(account="+username+") receive AgentMatrixPasswd from link,use token="+reserved1+", loginip="+GAuthClient.getIP(loginip)+",localsid="+localsid);
		}catch(UnsupportedEncodingException ex)
		{
			AuAgentServer.GetLog().error("AgentMatrixPasswd account.getString() Exception:"+ex.getMessage());
		}

		// 限制连续登陆请求
		if(!AuAgentServer.GetInstance().LoginLimitAsk(account))
		{
			AuAgentServer.GetLog().info("user(account="+username+") exceed LoginLimit,loginip="+GAuthClient.getIP(loginip));
			AuAgentServer.GetInstance().SessionError(session,localsid,ErrorCode.ERR_ID_LOCK,"exceed LoginLimit",0);
			return;
		}
		
		SessionInfo sesinfo=new SessionInfo();
		sesinfo.account.replace(account);
		sesinfo.response.replace(response);
		sesinfo.challenge.replace(challenge);

		// The entry is stored before any branch, so it exists even on the paths below that return
		// early.
		AuAgentServer.InsertMap(session,localsid,sesinfo);   // 存放SessionInfo到AuagentServer中,id=linksid_client_sid
		
		GAuthClient gauth = GAuthClient.GetInstance();  // 获取gauth对象
		
 		// 检测第三方帐号
        int checkType = GetCheckType(username);
        // -1 means no configured third party; otherwise the request goes to au as
        // JoinMatrixPasswdReq and the password and token paths are skipped.
        if(checkType != -1)
        {
        	JoinMatrixPasswdReq req = (JoinMatrixPasswdReq)Protocol.Create("JoinMatrixPasswdReq");  // 获取协议对象
            if(req == null) return;
        	req.account = account;
        	req.token = response;
        	req.challenge = challenge;
        	req.checktype = checkType;
        	req.loginip = loginip;
        	req.clientsid = localsid;
        	req.linksid = AuAgentServer.getIDBySession(session);  //根据session获取linksession_id

        	// When getIDBySession yields 0, the request is dropped with no reply to the link.
        	if(req.linksid == 0)
        	{
        	    return;
        	}
        	
        	if (gauth.Send(req))   //发送请求
        	{
        		PollIO.WakeUp(); //唤醒所有等待线程
        		// The timeout check starts only after a successful send; a failed send calls
        		// OnTimeout(0) at once.
        		JoinMatrixPasswdReq.startTimeoutCheck(req);
                AuAgentServer.GetLog().info("user(account="+username+") send JoinMatrixPasswdReq to au with success!");
        	}
        	else
        	{
        		req.OnTimeout(0);
        	}

        	return;
        }
   
		if(reserved1==0)
		{
			if(gauth.isabroad==0)
			{			
				MatrixPasswd2 snd=(MatrixPasswd2)Rpc.Call("MatrixPasswd2",new MatrixPasswd2Arg(account,challenge,loginip));
				if(snd==null) return;
				snd.link_session=session;
				snd.client_sid=localsid;
			    
				// TimeoutLimitAsk(1) runs first, so when it refuses, Send is not attempted. Either
				// failure makes the RPC answer right away through TryResponse, and the RPC is then
				// removed from the pending RPCs.
				if(gauth.TimeoutLimitAsk(1) && gauth.Send(snd))
				{
					PollIO.WakeUp();	
				}else
				{
					snd.TryResponse();
					
					Rpc.RemoveRpc(snd);
				}
			}else
			{
				MatrixPasswd snd=(MatrixPasswd)Rpc.Call("MatrixPasswd",new MatrixPasswdArg(account,challenge,loginip));
				if(snd==null) return;
				snd.link_session=session;
				snd.client_sid=localsid;
			    
				if(gauth.TimeoutLimitAsk(1) && gauth.Send(snd))
				{
					PollIO.WakeUp();	
				}else
				{
					snd.TryResponse();
					Rpc.RemoveRpc(snd);
				}
		   } 
		    
		}else
	    {
	 
			// The token path sends without consulting TimeoutLimitAsk, and a failed send is
			// handled by OnTimeout instead of TryResponse.
			MatrixToken snd=(MatrixToken)Rpc.Call("MatrixToken",new MatrixTokenArg(account,response,loginip,challenge));
			if(snd==null) return;
			snd.link_session=session;
			snd.client_sid=localsid;
			
			if(gauth.Send(snd))
			{
				PollIO.WakeUp();	
			}else
		    {
				snd.OnTimeout();
		    	Rpc.RemoveRpc(snd);
		    }
	    }
	}
	public static int test =0;
}
