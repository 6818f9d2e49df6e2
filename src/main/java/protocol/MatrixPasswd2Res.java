/*
 * Result record read from the MatrixPasswd2 reply: retcode, userid and algorithm first, then
 * response and matrix, the forbid list, seed and pin, two time ints and last_used_elec_number.
 * Every field is marshalled and unmarshalled in declaration order. Passwd caches only userid,
 * algorithm, response and matrix from it.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.Common.Octets;
import com.goldhuman.IO.Protocol.Rpc;

/**
 * Result of MatrixPasswd2: MatrixPasswdRes plus forbids, USB-key and phone-token data.
 */
public final class MatrixPasswd2Res extends Rpc.Data
{
	public int retcode;
	public int userid;
	public int algorithm;
	public Octets response = new Octets();
	public Octets matrix = new Octets();
	/**
	 * A DataVector made with a GRoleForbid, holding the forbid records; it is marshalled as one
	 * field between matrix and seed.
	 */
	public DataVector forbid = new DataVector(new GRoleForbid());
	public Octets seed = new Octets();
	public Octets pin = new Octets();
	public int rtime;
	public int currenttime;
	public Octets last_used_elec_number = new Octets();

	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal(retcode);
		os.marshal(userid);
		os.marshal(algorithm);
		os.marshal(response);
		os.marshal(matrix);
		os.marshal(forbid);
		os.marshal(seed);
		os.marshal(pin);
		os.marshal(rtime);
		os.marshal(currenttime);
		os.marshal(last_used_elec_number);
		return os;
	}

	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		retcode = os.unmarshal_int();
		userid = os.unmarshal_int();
		algorithm = os.unmarshal_int();
		os.unmarshal(response);
		os.unmarshal(matrix);
		os.unmarshal(forbid);
		os.unmarshal(seed);
		os.unmarshal(pin);
		rtime = os.unmarshal_int();
		currenttime = os.unmarshal_int();
		os.unmarshal(last_used_elec_number);
		return os;
	}

	public Object clone()
	{
		try
		{
			MatrixPasswd2Res o = (MatrixPasswd2Res)super.clone();
			o.response = (Octets)response.clone();
			o.matrix = (Octets)matrix.clone();
			// Each reference field is cloned in turn, the forbid list included, so the copy's
			// fields point at the clones rather than at the original's objects.
			o.forbid = (DataVector)forbid.clone();
			o.seed = (Octets)seed.clone();
			o.pin = (Octets)pin.clone();
			o.last_used_elec_number = (Octets)last_used_elec_number.clone();
			return o;
		}
		catch(Exception e) {}
		return null;
	}
}
