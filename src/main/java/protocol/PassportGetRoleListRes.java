/*
 * Result body for the role-list RPC: a return code followed by the role vector, marshalled and
 * unmarshalled in that order. PassportGetRoleListRep fills it before sending it on to the auth
 * client.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.IO.Protocol.Rpc;

public final class PassportGetRoleListRes extends Rpc.Data
{
	public int retcode;
	/**
	 * Starts as an empty vector whose RoleSimpleInfo prototype is used to decode each element.
	 */
	public Rpc.Data.DataVector rolelist=new Rpc.Data.DataVector(new RoleSimpleInfo());
	/**
	 * 系列化要念
	 */
	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal(retcode);
		os.marshal(rolelist);
		return os;
	}

	/**
	 * 反系列化要念
	 */
	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		retcode=os.unmarshal_int();
		os.unmarshal(rolelist);
		return os;
	}

	/**
	 * 拷贝要念
	 */
	public Object clone()
	{
		try
		{
			PassportGetRoleListRes t = (PassportGetRoleListRes) super.clone();
			t.rolelist=(Rpc.Data.DataVector)rolelist.clone();
			return t;
		}
		catch (Exception e)
		{
			return null;
		}
	}

};
