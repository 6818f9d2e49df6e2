// Stand-in for the outside network library's HMAC-MD5, on javax.crypto (own code).
package com.goldhuman.Common.Security;

import com.goldhuman.Common.Octets;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HMAC_MD5Hash extends Security
{
	private Mac mac;

	/** The key is copied, so the same Octets may serve as key and as output. */
	public void SetParameter(Octets key)
	{
		try
		{
			mac = Mac.getInstance("HmacMD5");
			byte[] k = key.getBytes();
			mac.init(new SecretKeySpec(k.length == 0 ? new byte[1] : k, "HmacMD5"));
		}
		catch (java.security.GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public void Update(Octets data) { mac.update(data.getBytes()); }
	public void Final(Octets out) { out.replace(mac.doFinal()); }
}
