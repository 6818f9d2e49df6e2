/*
 * Plain holder for a user's token seed and rtime, the values PhoneTokenCache stores per user.
 */
package protocol;

import com.goldhuman.Common.Octets;

class PhoneTokenInfo
{
	//随机数的种子
	public  Octets seed;
	//动态电子口令的会变时间间隔(不同序列号对应的这个时间可能不同)
	public  int rtime;

	public PhoneTokenInfo()
	{
		this.seed = new Octets();
	}
	public PhoneTokenInfo(Octets seed,int rtime)
	{
		this.seed = seed;
		this.rtime= rtime;
	}

}
