/*
 * Rpc argument holding userid and clientip, written and read as two ints in that order; clone is a
 * plain super.clone and returns null if it fails.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.IO.Protocol.Rpc;

public final class ISOnLineBean extends Rpc.Data{
	public int userid;
	public int clientip;
	@Override
	public OctetsStream marshal(OctetsStream os) {
		os.marshal(userid);
        os.marshal(clientip);
		return os;
	}

	@Override
	public OctetsStream unmarshal(OctetsStream os)
			throws MarshalException {
		userid=os.unmarshal_int();
		clientip=os.unmarshal_int();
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
