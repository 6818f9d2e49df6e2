/*
 * Rpc result reporting whether a user is online in a zone: userid and zoneid as ints, then
 * isOnline as one byte.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.IO.Protocol.Rpc;

public final class ISOnLineResultBean extends Rpc.Data{
        public int userid;
        public int zoneid;
        public byte isOnline;
        
        public ISOnLineResultBean(){}
        /**
         * Convenience constructor for building a reply directly; the no-argument constructor is
         * the one unmarshal fills.
         */
        public ISOnLineResultBean(int userid,int zoneid,byte isOnline){
        	this.userid = userid;
        	this.zoneid = zoneid;
        	this.isOnline = isOnline;
        }
	@Override
	public OctetsStream marshal(OctetsStream os) {
		os.marshal(userid);
		os.marshal(zoneid);
		os.marshal(isOnline);
		return os;
	}

	@Override
	public OctetsStream unmarshal(OctetsStream os)
			throws MarshalException {
		userid=os.unmarshal_int();
		zoneid=os.unmarshal_int();
		// Must be read with unmarshal_byte to match the single byte marshal writes; reading an int
		// would shift the stream.
		isOnline=os.unmarshal_byte();
		return os;
	}

	@Override
	public Object clone() {
		try {
            return super.clone();
        }catch(Exception e) {}
        return null;
	}

}
