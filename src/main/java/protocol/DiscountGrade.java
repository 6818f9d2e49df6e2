/*
 * A grade record of three ints, amount_begin, discount and reserved1, written and read in that
 * order as part of a larger Rpc message. Clone returns null if copying throws.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.IO.Protocol.Rpc;

/**
 * One discount grade of a merchant.
 */
public final class DiscountGrade extends Rpc.Data
{
	public int amount_begin;
	public int discount;
	public int reserved1;

	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal(amount_begin);
		os.marshal(discount);
		os.marshal(reserved1);
		return os;
	}

	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		amount_begin = os.unmarshal_int();
		discount = os.unmarshal_int();
		reserved1 = os.unmarshal_int();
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
