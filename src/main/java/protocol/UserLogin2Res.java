/*
 * Wire form of UserLogin2's result, the single int retcode, which UserLogin2.Client treats as
 * success when it is 0.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.IO.Protocol.Rpc;

/**
 * Result of UserLogin2.
 */
public final class UserLogin2Res extends Rpc.Data
{
	public int retcode;

	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal(retcode);
		return os;
	}

	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		retcode = os.unmarshal_int();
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
