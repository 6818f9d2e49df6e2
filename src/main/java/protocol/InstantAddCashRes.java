/*
 * Result of the InstantAddCash RPC: a single int retcode that InstantAddCash.Client copies into
 * the reply to the link.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.IO.Protocol.Rpc;

public final class InstantAddCashRes extends Rpc.Data
{
    public int retcode;    

    @Override
	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal (retcode);
		return os;
	}

    @Override
	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		retcode = os.unmarshal_int();
		return os;
	}

    @Override
	public Object clone()
	{
		try
		{
			// A plain super.clone is enough because the only field is a primitive; on failure it
			// returns null.
			return super.clone();
		}
		catch(Exception e) {}
		return null;
	}
}
