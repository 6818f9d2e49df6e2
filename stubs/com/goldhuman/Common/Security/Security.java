// Stand-in for the outside network library's digest factory (own code, written from its callers).
package com.goldhuman.Common.Security;

public abstract class Security implements Cloneable
{
	public static Security Create(String name)
	{
		return "HMAC_MD5HASH".equals(name) ? new HMAC_MD5Hash() : null;
	}
}
