package protocol;

import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.Common.Octets;
import com.goldhuman.Common.Security.HMAC_MD5Hash;
import com.goldhuman.Common.Security.Security;

/**
 * USB key for one period: its six-digit number is taken from HMAC-MD5(seed, period).
 */
public class UsbKey
{
	private Octets seed;
	private Octets pin;
	private int period;

	public UsbKey(Octets seed, Octets pin, int period)
	{
		this.seed = seed;
		this.pin = pin;
		this.period = period;
	}

	/**
	 * newResponse = HMAC-MD5(pin, account + number), keyResponse = HMAC-MD5(newResponse, challenge),
	 * lastUsedElecNumber = number.
	 */
	public void CalcResponse(Octets account, Octets challenge, Octets newResponse, Octets keyResponse, Octets lastUsedElecNumber)
	{
		Octets number = ElecNumber();
		Octets data = new Octets(account);
		data.insert(data.size(), number);
		newResponse.replace(Hmac(pin, data));
		keyResponse.replace(Hmac(newResponse, challenge));
		lastUsedElecNumber.replace(number);
	}

	// six ASCII digits from the first six bytes of HMAC-MD5(seed, period as 4 bytes big-endian)
	private Octets ElecNumber()
	{
		OctetsStream os = new OctetsStream();
		os.marshal(period);
		byte[] digest = Hmac(seed, os).getBytes();
		byte[] digits = new byte[6];
		for (int i = 0; i < 6; i++)
			digits[i] = (byte)('0' + (digest[i] & 0xff) % 10);
		return new Octets(digits);
	}

	private static Octets Hmac(Octets key, Octets data)
	{
		HMAC_MD5Hash hash = (HMAC_MD5Hash)Security.Create("HMAC_MD5HASH");
		Octets out = new Octets();
		hash.SetParameter(key);
		hash.Update(data);
		hash.Final(out);
		return out;
	}
}
