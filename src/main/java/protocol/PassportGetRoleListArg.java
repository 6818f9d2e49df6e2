/*
 * Request body for the role-list RPC that carries one user id; marshal and unmarshal each handle
 * just that int, so both sides must agree on this single-field layout.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.IO.Protocol.Rpc;

public final class PassportGetRoleListArg extends Rpc.Data
{
	
	/**
	 * 用户Id
	 */
	public int userid;

	/**
	 * 系列化要念
	 */
	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal(userid);
		return os;
	}

	/**
	 * 反系列化要念
	 */
	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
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

};
