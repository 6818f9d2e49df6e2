/*
 * Reply record with retcode, userid, algorithm and two Octets, response then matrix, in one fixed
 * order for both marshal and unmarshal. Passwd.SetPasswd stores userid, algorithm, response and
 * matrix from it. Passwd.GetPasswd writes those four back from the cache and leaves retcode as it
 * was.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.Common.Octets;
import com.goldhuman.IO.Protocol.Rpc;

/**
 * Result of MatrixPasswd: response is the stored password hash, matrix the card or handset data.
 */
public final class MatrixPasswdRes extends Rpc.Data
{
	public int retcode;
	public int userid;
	public int algorithm;
	public Octets response = new Octets();
	public Octets matrix = new Octets();

	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal(retcode);
		os.marshal(userid);
		os.marshal(algorithm);
		os.marshal(response);
		os.marshal(matrix);
		return os;
	}

	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		retcode = os.unmarshal_int();
		userid = os.unmarshal_int();
		algorithm = os.unmarshal_int();
		os.unmarshal(response);
		os.unmarshal(matrix);
		return os;
	}

	public Object clone()
	{
		try
		{
			MatrixPasswdRes o = (MatrixPasswdRes)super.clone();
			// Both Octets are cloned so the copy holds its own response and matrix objects.
			o.response = (Octets)response.clone();
			o.matrix = (Octets)matrix.clone();
			return o;
		}
		catch(Exception e) {}
		return null;
	}
}
