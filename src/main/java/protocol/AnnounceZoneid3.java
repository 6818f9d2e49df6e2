/*
 * Announces zone, aid, a reset flag, three addresses, a version and a reserved int. They are
 * marshalled in exactly that order and read back the same way.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.IO.Protocol.Manager;
import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.ProtocolException;
import com.goldhuman.IO.Protocol.Session;

/**
 * Sent to au on connect: zone, aid and up to three local addresses.
 */
public final class AnnounceZoneid3 extends Protocol
{
	public int zoneid;
	public int aid;
	/**
	 * This is a byte, not an int: it is written with the byte overload and read with
	 * unmarshal_byte, and the two must agree or every later field shifts.
	 */
	public byte blreset;
	/**
	 * ip1 to ip3 are separate ints; a slot the sender leaves unset goes out as 0, the default for
	 * a new object.
	 */
	public int ip1;
	public int ip2;
	public int ip3;
	public int version;
	public int reserved;

	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal(zoneid);
		os.marshal(aid);
		os.marshal(blreset);
		os.marshal(ip1);
		os.marshal(ip2);
		os.marshal(ip3);
		os.marshal(version);
		os.marshal(reserved);
		return os;
	}

	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		zoneid = os.unmarshal_int();
		aid = os.unmarshal_int();
		blreset = os.unmarshal_byte();
		ip1 = os.unmarshal_int();
		ip2 = os.unmarshal_int();
		ip3 = os.unmarshal_int();
		version = os.unmarshal_int();
		reserved = os.unmarshal_int();
		return os;
	}

	public Object clone()
	{
		try
		{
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
