/*
 * Keeps each user's USB-key seed, pin and rtime from a MatrixPasswd2Res, and the last electronic
 * number each user used, in two synchronized LRU maps reached through the one static instance.
 * SetUsbKeyInfo builds a fresh entry and records the offset between the response's currenttime and
 * local seconds. GetUsbKeyInfo fills a response from that entry and rebuilds currenttime as local
 * seconds plus the offset. Both getters return false and leave their target alone when the user
 * has no entry.
 */
package protocol;

import com.goldhuman.Common.Octets;

import java.util.Collections;
import java.util.Map;

/**
 * Per-user USB-key data (seed, pin, rtime) and the last used number, as PhoneTokenCache.
 */
public class UsbKeyCache
{
	static class UsbKeyInfo
	{
		Octets seed = new Octets();
		Octets pin = new Octets();
		int rtime;
	}

	private static UsbKeyCache pInstance = new UsbKeyCache();
	private static Map<Integer, UsbKeyInfo> cachemap = Collections.synchronizedMap(new LRUCacheMap<Integer, UsbKeyInfo>(10000, 100000));
	private static Map<Integer, Octets> usedelecmap = Collections.synchronizedMap(new LRUCacheMap<Integer, Octets>(10000, 100000));
	// server seconds minus local seconds, from the latest SetUsbKeyInfo
	private static int time_diff = 0;

	public static UsbKeyCache GetInstance()
	{
		return pInstance;
	}

	public boolean GetUsbKeyInfo(int userid, MatrixPasswd2Res res)
	{
		UsbKeyInfo info = cachemap.get(userid);
		if (info == null)
			return false;

		res.seed = new Octets(info.seed);
		res.pin = new Octets(info.pin);
		res.rtime = info.rtime;
		res.currenttime = (int)(System.currentTimeMillis() / 1000) + time_diff;
		return true;
	}

	public void SetUsbKeyInfo(int userid, MatrixPasswd2Res res)
	{
		UsbKeyInfo info = new UsbKeyInfo();
		info.seed.replace(res.seed);
		info.pin.replace(res.pin);
		info.rtime = res.rtime;
		// time_diff is one value shared by all users, so the latest call wins: a currenttime of
		// 1000 seen at local 990 stores 10, and a later get at local 1500 reports 1510.
		time_diff = res.currenttime - (int)(System.currentTimeMillis() / 1000);

		cachemap.put(userid, info);
	}

	public void SetUsedElecNumber(int userid, Octets elecNumber)
	{
		usedelecmap.put(userid, new Octets(elecNumber));
	}

	public boolean GetUsedElecNumber(int userid, Octets elecNumber)
	{
		Octets value = usedelecmap.get(userid);
		if (value == null)
			return false;
		elecNumber.replace(value);
		return true;
	}
}
