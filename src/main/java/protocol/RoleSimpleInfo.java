/*
 * One role entry in a role list: a long id, a name as raw octets and an int level, marshalled and
 * read back in that order.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.Common.Octets;
import com.goldhuman.IO.Protocol.Rpc;

public final class RoleSimpleInfo extends Rpc.Data
{
	// 角色ID
	public long roleid;
	// 角色的名称
	public Octets rolename = new Octets();
	// 角色的等级
	public int level;

	/**
	 * 系列化要念
	 */
	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal(roleid);
		os.marshal(rolename);
		os.marshal(level);
		return os;
	}

	/**
	 * 反系列化要念
	 */
	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		roleid = os.unmarshal_long();
		os.unmarshal(rolename);
		level=os.unmarshal_int();
		return os;
	}

	/**
	 * 拷贝要念
	 */
	public Object clone()
	{
		try
		{
			RoleSimpleInfo t = (RoleSimpleInfo) super.clone();
			// Gives the copy the name's own clone in place of the reference that super.clone
			// leaves shared with the original.
			t.rolename = (Octets) this.rolename.clone();
			return t;
		}
		catch (Exception e)
		{
			return null;
		}
	}

};
