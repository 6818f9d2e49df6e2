/*
 * Reply with three ints, retcode, userid and algorithm, marshalled and unmarshalled in that order.
 * It has no Octets, so clone needs only super.clone, and it returns null if that throws.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.IO.Protocol.Rpc;

/**
 * Result of MatrixToken.
 */
public final class MatrixTokenRes extends Rpc.Data
{
	public int retcode;
	public int userid;
	public int algorithm;

	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal(retcode);
		os.marshal(userid);
		os.marshal(algorithm);
		return os;
	}

	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		retcode = os.unmarshal_int();
		userid = os.unmarshal_int();
		algorithm = os.unmarshal_int();
		return os;
	}

	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch(Exception e) {}
		return null;
	}
}
