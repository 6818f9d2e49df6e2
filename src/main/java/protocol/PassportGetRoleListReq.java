/*
 * Request that carries an xid and a user id, written and read as two ints in that order, so both
 * sides must keep that order. Process is empty, so receiving this message has no effect here.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.IO.Protocol.Manager;
import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.ProtocolException;
import com.goldhuman.IO.Protocol.Session;

public final class PassportGetRoleListReq extends Protocol
{
	/**
	 * 请求ID号
	 */
	public int xid;
	
	/**
	 * 用户Id
	 */
	public int userid;

	/**
	 * Sets both fields at once for building an outgoing request; the no-argument constructor
	 * leaves both at zero for unmarshalling.
	 */
	public PassportGetRoleListReq(int xid,int userid){
		this.xid=xid;
		this.userid=userid;
	}

	public PassportGetRoleListReq(){

	}
	
	/**
	 * 系列化要念
	 */
	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal(xid);
		os.marshal(userid);
		return os;
	}

	/**
	 * 反系列化要念
	 */
	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		xid=os.unmarshal_int();
		userid=os.unmarshal_int();
		return os;
	}

	/**
	 * 拷贝要念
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

	/**
	 * 协议处理接口
	 */
	public void Process(Manager manager, Session session) throws ProtocolException
	{
	}

};
