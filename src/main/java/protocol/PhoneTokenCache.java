/*
 * Keeps per-user phone token data (seed and rtime) and each user's last used electronic code in
 * two static LRU maps. It also tracks one clock offset against the server. SetPhoneTokenInfo
 * stores a server reply and records that offset. GetPhoneTokenInfo fills a reply from the cache
 * and applies the offset to local time.
 */
package protocol;

import com.goldhuman.Common.Octets;

import java.util.Map;

public class PhoneTokenCache
{
	//单例
	private static PhoneTokenCache pInstance = new PhoneTokenCache();
	/**
	 * 手机令牌信息的cache
	 */
	private static Map<Integer, PhoneTokenInfo> cachemap = new LRUCacheMap<Integer,PhoneTokenInfo>(10000,100000);
	/**
	 * 已使用的电子码缓存
	 */
	private static Map<Integer, Octets> usedelecmap = new LRUCacheMap<Integer,Octets>(10000,100000);
	/**
	 * 本地时钟与服务器时钟差（秒）
	 */
	private static int  time_diff = 0;
	
	public static Map<Integer, PhoneTokenInfo> getPhoneTokenCachemap()
	{
		return PhoneTokenCache.cachemap;
	}

	public static PhoneTokenCache GetInstance()
	{
		return pInstance;
	}

	public boolean GetPhoneTokenInfo(int userid,MatrixPasswd2Res res)
	{
		PhoneTokenInfo info = cachemap.get(userid);
		if( info == null )
		{
			return false;
		}

		res.seed                = info.seed;
		res.rtime               = info.rtime;
		long now = System.currentTimeMillis();
		// Local seconds plus the last recorded offset; e.g. local 1000 with offset 5 gives 1005.
		res.currenttime = (int)(now/1000) + time_diff;
		
		return true;
	}

	public void SetPhoneTokenInfo(int userid,MatrixPasswd2Res res)
	{
		PhoneTokenInfo info = new PhoneTokenInfo();
		info.seed.replace(res.seed);
		info.rtime = res.rtime;
		long now = System.currentTimeMillis();
		// The offset is server time minus local seconds; time_diff is static, so every user shares
		// the value from the latest call.
		time_diff = res.currenttime - (int)(now/1000);
		
		cachemap.put(userid,info);
	}

	public void RemovePhoneTokenInfo(int userid)
	{
		cachemap.remove(userid);
	}
	
	public void SetUsedElecNumber(int userid,Octets elecNumber)
	{
		usedelecmap.put(userid,elecNumber);
	}
	
	public boolean GetUsedElecNumber(int userid,Octets elecNumber)
	{
		Octets value = usedelecmap.get(userid);
		if( value != null )
		{
			elecNumber.replace(value);
			return true;
		}
		else
		{
			return false;
		}
	}

	
}
