/*
 * Serializes one forbid as a type byte, then time, createtime and reason, and reads the same
 * sequence back. AgentAnnounceForbidInfo embeds one of these, and MatrixPasswd2Res keeps a list of
 * them.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.Common.Octets;
import com.goldhuman.IO.Protocol.Rpc;

/**
 * One forbid: type 100 login, 101 talk; time in seconds from createtime (epoch seconds).
 */
public final class GRoleForbid extends Rpc.Data
{
	public byte type;
	public int time;
	public int createtime;
	public Octets reason = new Octets();

	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal(type);
		os.marshal(time);
		os.marshal(createtime);
		os.marshal(reason);
		return os;
	}

	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		// type is read as a single byte, matching the byte that marshal writes; reading an int
		// here would shift time, createtime and reason.
		type = os.unmarshal_byte();
		time = os.unmarshal_int();
		createtime = os.unmarshal_int();
		os.unmarshal(reason);
		return os;
	}

	public Object clone()
	{
		try
		{
			GRoleForbid o = (GRoleForbid)super.clone();
			o.reason = (Octets)reason.clone();
			return o;
		}
		catch(Exception e) {}
		return null;
	}
}
