/*
 * Reply to the online check, carrying a vector of ISOnLineResultBean entries that SG_IsOnline
 * fills and sends; marshalling writes only that vector. Process is empty, so receiving this
 * message does nothing here.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.IO.Protocol.Manager;
import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.ProtocolException;
import com.goldhuman.IO.Protocol.Rpc;
import com.goldhuman.IO.Protocol.Session;

public final class SG_IsOnline_Re extends Protocol
{
	
	public Rpc.Data.DataVector beanList = new Rpc.Data.DataVector(new ISOnLineResultBean());
	/**
	 * 系列化要念
	 */
	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal(beanList);
		return os;
	}

	/**
	 * 反系列化要念
	 */
	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		os.unmarshal(beanList);
		return os;
	}

	/**
	 * 拷贝要念
	 */
	public Object clone()
	{
		try
		{
			// The vector is replaced by its clone, so the copy does not keep the original's vector
			// reference.
			SG_IsOnline_Re t = (SG_IsOnline_Re) super.clone();
			t.beanList=(Rpc.Data.DataVector)beanList.clone();
			return t;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * 协议处理接口
	 */
	public void Process(Manager manager, Session session) throws ProtocolException
	{
	}

};
