/*
 * Reports one failed answer as userid, loginip and weight, three ints marshalled and unmarshalled
 * in that order. Process does nothing on receipt.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.IO.Protocol.Manager;
import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.ProtocolException;
import com.goldhuman.IO.Protocol.Session;

/**
 * Reports a failed card or phone-token answer to au.
 */
public final class MatrixFailure extends Protocol
{
	public int userid;
	public int loginip;
	/**
	 * weight is sent as the caller set it; nothing here limits its value.
	 */
	public int weight;

	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal(userid);
		os.marshal(loginip);
		os.marshal(weight);
		return os;
	}

	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		userid = os.unmarshal_int();
		loginip = os.unmarshal_int();
		weight = os.unmarshal_int();
		return os;
	}

	public Object clone()
	{
		try
		{
			// All fields are ints, so the shallow copy is enough.
			return super.clone();
		}catch(Exception ex)
		{
			return null;
		}
	}

	// the agent only sends this protocol
	public void Process(Manager manager, Session session) throws ProtocolException
	{
	}
}
