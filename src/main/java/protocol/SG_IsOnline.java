/*
 * Answers an online check from the auth side. For each requested user id and client ip it looks up
 * the user map, and marks the user online only when an entry exists and its byte-swapped login ip
 * equals the given ip. Each result, tagged with this server's zone id, goes into one
 * SG_IsOnline_Re reply sent through GAuthClient. A summary string of all results is logged whether
 * the send succeeds or fails.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.IO.Protocol.Manager;
import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.ProtocolException;
import com.goldhuman.IO.Protocol.Rpc;
import com.goldhuman.IO.Protocol.Session;

public final class SG_IsOnline extends Protocol
{
	public Rpc.Data.DataVector beanList = new Rpc.Data.DataVector(new ISOnLineBean());
	/**
	 * 系列化要念
	 */
	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal(beanList);
		return os;
	}

	/**
	 * 反系列化要念
	 */
	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		os.unmarshal(beanList);
		return os;
	}

	/**
	 * 拷贝要念
	 */
	public Object clone()
	{
		try
		{
			SG_IsOnline t = (SG_IsOnline) super.clone();
			t.beanList=(Rpc.Data.DataVector)beanList.clone();
			return t;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * 协议处理接口
	 */
	public void Process(Manager manager, Session session) throws ProtocolException
	{
		AuAgentServer.GetLog().info("receive SG_IsOnline from au");
		SG_IsOnline_Re res=(SG_IsOnline_Re)Protocol.Create("SG_IsOnline_Re");
		
		byte isOnline = 0;
		
		int zoneid = AuAgentServer.GetInstance().zoneid;
		String debugStr = "";
		// An empty bean list still sends a reply, just with no results.
		for(int i=0; i<beanList.size();i++)
		{
			ISOnLineBean bean = (ISOnLineBean)beanList.get(i);
			AuAgentServer.GetLog().info("FOR DEBUG:: FROM AU[ userid = " + bean.userid +
					", clientip = " + bean.clientip + "]");
			UserInfo userInfo = AuAgentServer.GetUsermap().get(bean.userid);
			if(null != userInfo)
			{
				AuAgentServer.GetLog().info("FOR DEBUG:: FROM USERMAP[ loginip(bswap) = " + bswap(userInfo.loginip) + " zoneid = " + zoneid + "]");
			}
			else
			{
				AuAgentServer.GetLog().info("FOR DEBUG:: CAN NOT FIND USERINFO FROM USERMAP BY USERID");
			}
			isOnline = (byte) ((null != userInfo)&&bswap(userInfo.loginip) == bean.clientip?1:0);
			ISOnLineResultBean isOnLineResult = new ISOnLineResultBean(bean.userid,zoneid,isOnline);
			res.beanList.add(isOnLineResult);
			// Builds the log text across the loop, one bracketed entry per user.
			debugStr += "[userid: " + bean.userid + ", isOnline: " + isOnline + " ],";
		}
		if( !GAuthClient.GetInstance().Send(res) )
		{
			AuAgentServer.GetLog().info("send SG_IsOnline_Re to au failed, " + debugStr);
			
		}
		else
		{
			AuAgentServer.GetLog().info("send SG_IsOnline_Re to au ok, " + debugStr);
		}
	}
	
	//高低字节交换(对ip用)
	private static int bswap(int x)
	{
		// Reverses the byte order, e.g. 0x0A000001 becomes 0x0100000A, so the stored login ip can
		// be compared with clientip.
		return  (((x>>24)&0x000000FF) | (((x>>16)&0x000000FF)<<8) | (((x>>8)&0x000000FF)<<16) | ((x&0x000000FF)<<24));
	}

};
