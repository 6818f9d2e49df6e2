/*
 * Defines a marshallable record for one merchant: an id, a name, a reserved int and a list of
 * discount grades. marshal and unmarshal handle the fields in the same order, id, name, reserved,
 * discount, and both sides must keep that order to stay compatible. toString prints every grade,
 * reading the name as UTF-16LE text.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.Common.Octets;
import com.goldhuman.IO.Protocol.Rpc;

public final class MerchantDiscount extends Rpc.Data
{
	public MerchantDiscount()
	{
		name = new Octets();
		// The list is built around a DiscountGrade, and toString casts each element back to
		// DiscountGrade.
		discount = new DataVector(new DiscountGrade());
	}

	public int		id;
	public Octets		name;
	public int		reserved;
	public DataVector	discount;

	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal(id);
		os.marshal(name);
		os.marshal(reserved);
		os.marshal(discount);
		return os;
	}

	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		id = os.unmarshal_int();
		os.unmarshal(name);
		reserved = os.unmarshal_int();
		os.unmarshal(discount);
		return os;
	}

	/**
	 * name and discount are cloned separately, so the copy does not share those two objects with
	 * the original.
	 */
	public Object clone()
	{
		try
		{
			MerchantDiscount ret = (MerchantDiscount)super.clone();
			ret.name = (Octets)name.clone();
			ret.discount = (DataVector)discount.clone();
			return ret;
		}
		catch( Exception ex )
		{
			return null;
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\n");
		sb.append("MerchantDiscount[id = " + id
			+ ", name = " + name.getString("UTF-16LE")
			+ ", reserved = " + reserved + "]");
		sb.append("\n");

		sb.append("Grade size = " + discount.size());
		sb.append("\n");
		DiscountGrade grade;
		// One line per grade, with reserved1 printed as "reserved".
		for( int i=0; i<discount.size(); i++ )
		{
			grade = (DiscountGrade)discount.get(i);
			sb.append("Grade[amount_begin = " + grade.amount_begin
					+ ", discount = " + grade.discount
					+ ", reserved = " + grade.reserved1 + "]");
			sb.append("\n");
		}

		return sb.toString();
	}
}
