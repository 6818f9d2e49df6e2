/*
 * Message carrying a list of MerchantDiscount entries plus a reserved int and a reserved Octets,
 * serialised in that order. When a non-empty list arrives, Process replaces AuAgentServer.mds with
 * its entries and rebroadcasts this same message to every link. An empty list is only logged, so
 * the discounts held for new links stay unchanged.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.Common.Octets;
import com.goldhuman.IO.Protocol.Manager;
import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.ProtocolException;
import com.goldhuman.IO.Protocol.Rpc;
import com.goldhuman.IO.Protocol.Session;

import java.util.Vector;

public final class DiscountAnnounce extends Protocol
{
	public Rpc.Data.DataVector discount = new Rpc.Data.DataVector(new MerchantDiscount());
	public int reserved1;
	public Octets reserved2 = new Octets();

	public DiscountAnnounce()
	{
	}

	/**
	 * Field order here must match unmarshal exactly.
	 */
	public OctetsStream marshal(OctetsStream os)
    {
		os.marshal(discount);
		os.marshal(reserved1);
		os.marshal(reserved2);
		return os;
	}

	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
    {
		os.unmarshal(discount);
		reserved1 = os.unmarshal_int();
		os.unmarshal(reserved2);

		return os;
    }

	public Object clone()
	{
    	try
    	{
    		// The vector and the Octets are copied as well, so the clone does not share those
    		// mutable members with the original.
    		DiscountAnnounce o=(DiscountAnnounce)super.clone();
			o.discount = (Rpc.Data.DataVector)this.discount.clone();
			o.reserved2 = (Octets)this.reserved2.clone();
			return o;
    	}
    	catch (Exception e)
    	{
    		return null;
    	}
	}

	public void Process(Manager manager, Session session) throws ProtocolException
	{
		AuAgentServer.GetLog().info("DiscountAnnounce discount.size="+discount.size());
		if(discount.size()>0){
			MerchantDiscount md;
			StringBuffer sb = new StringBuffer(128); 
			// A new Vector is assigned rather than clearing the old one, so an OnAddSession
			// iterating the previous list is not affected.
			AuAgentServer.mds = new Vector<MerchantDiscount>();
			for(int i=0; i<discount.size(); i++){
				md = (MerchantDiscount) discount.get(i);
				AuAgentServer.mds.add(md);
				sb.append(md);
			}
			// Relays the received object itself rather than one rebuilt from mds.
			AuAgentServer.GetInstance().BroadCastLink(this);
			AuAgentServer.GetLog().info("DiscountAnnounce discount.size="+discount.size()+","+sb);
		}
	}
}
