/*
 * Caches login data per account in one synchronized LRUCacheMap shared through the singleton.
 * SetPasswd stores userid, algorithm and new Octets for response and matrix under a new Octets
 * key. GetPasswd writes those four values into the given result, or returns false when the account
 * is absent.
 */
package protocol;

import com.goldhuman.Common.Octets;

import java.util.Collections;
import java.util.Map;

/**
 * Password cache, account to copies of userid, algorithm, response and matrix, for logins while
 * au is away.
 */
public class Passwd
{
	static class PasswdInfo
	{
		int userid;
		int algorithm;
		Octets response;
		Octets matrix;

		PasswdInfo(int userid, int algorithm, Octets response, Octets matrix)
		{
			this.userid = userid;
			this.algorithm = algorithm;
			this.response = new Octets(response);
			this.matrix = new Octets(matrix);
		}
	}

	private static Passwd instance = new Passwd();
	/**
	 * LRUCacheMap is access-ordered, so get moves an entry as well as reading it, and the
	 * synchronized wrapper covers that too. Past 100000 entries the least recently used one is
	 * dropped: the 100001st new account evicts it.
	 */
	private static Map<Octets, PasswdInfo> passwdmap = Collections.synchronizedMap(new LRUCacheMap<Octets, PasswdInfo>(10000, 100000));

	public static Passwd GetInstance()
	{
		return instance;
	}

	public static Map<Octets, PasswdInfo> GetPasswdmap()
	{
		return passwdmap;
	}

	public void SetPasswd(Octets account, MatrixPasswdRes res)
	{
		passwdmap.put(new Octets(account), new PasswdInfo(res.userid, res.algorithm, res.response, res.matrix));
	}

	public void SetPasswd(Octets account, MatrixPasswd2Res res)
	{
		passwdmap.put(new Octets(account), new PasswdInfo(res.userid, res.algorithm, res.response, res.matrix));
	}

	public boolean GetPasswd(Octets account, MatrixPasswdRes res)
	{
		// Lookup relies on the account's Octets equality and hash. retcode and any other result
		// fields are left untouched.
		PasswdInfo info = passwdmap.get(account);
		if (null == info)
			return false;
		res.userid = info.userid;
		res.algorithm = info.algorithm;
		res.response = new Octets(info.response);
		res.matrix = new Octets(info.matrix);
		return true;
	}

	public boolean GetPasswd(Octets account, MatrixPasswd2Res res)
	{
		PasswdInfo info = passwdmap.get(account);
		if (null == info)
			return false;
		res.userid = info.userid;
		res.algorithm = info.algorithm;
		res.response = new Octets(info.response);
		res.matrix = new Octets(info.matrix);
		return true;
	}
}
