/*
 * Checks a six-digit phone token code. GetElecNumber derives the expected code from the 16-byte
 * seed and rtime using HMAC-MD5. Verify compares the response against codes for rtime and for
 * values up to two steps either side. Challenge always returns 0.
 */
package protocol;

import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.Common.Octets;
import com.goldhuman.Common.Security.HMAC_MD5Hash;
import com.goldhuman.Common.Security.Security;

/**
 * 手机动态口令校验算法，hmac_md5算法
 */
public class PhoneTokenChecker extends MatrixChecker
{
	private  Octets seed ;
	int rtime;
    public PhoneTokenChecker()
	{
		this.seed = new Octets();
	}
	public PhoneTokenChecker(int userid,int ip,Octets seed,int rtime)
	{
		super(userid,ip);
		this.seed  = seed;
		this.rtime = rtime;
	}

	/**
	 * 得到正确的手机动态口令
	 */
	private int GetElecNumber()
	{
		HMAC_MD5Hash hmacmd5 = (HMAC_MD5Hash)Security.Create("HMAC_MD5HASH");
		OctetsStream ivos = new OctetsStream();
		// rtime is written as four bytes from lowest to highest, twice over, forming the 8-byte
		// message that is hashed.
		ivos.marshal((byte)this.rtime);
		ivos.marshal((byte)(this.rtime>>8));
		ivos.marshal((byte)(this.rtime>>16));
		ivos.marshal((byte)(this.rtime>>24));
		ivos.marshal((byte)this.rtime);
		ivos.marshal((byte)(this.rtime>>8));
		ivos.marshal((byte)(this.rtime>>16));
		ivos.marshal((byte)(this.rtime>>24));
		hmacmd5.SetParameter(this.seed);
		hmacmd5.Update(ivos);
		Octets res = new Octets();
		hmacmd5.Final(res);
		byte[] result = res.getBytes();
		byte[] keys = new byte[3];
		// The low four bits of the last digest byte choose where the three key bytes start; values
		// above 11 are clamped to 11, so the copy reads only indexes up to 13.
		final int offset = result[15]&0x0F;
		if (offset > 11)
		{
			System.arraycopy(result, 11, keys, 0, 3);
		}
		else
		{
			System.arraycopy(result, offset, keys, 0, 3);
		}
		byte[] nums = new byte[6];
		for (int i = 0; i < 3; ++i)
		{
			// Each nibble is cut to 0..7, and one bit from byte 14 and one from byte 13 can each
			// add 1, so every digit is 0..9; e.g. nibble 0xF becomes 7, and with both bits set
			// gives 9.
			int su = keys[i] & 0x0F;
			su = su & 0x07;
			if ((result[14] & (1 << (2 * i))) != 0)
			{
				su = su + 1;
			}
			if ((result[13] & (1 << (2 * i))) != 0)
			{
				su = su + 1;
			}

			int sd = (keys[i] >> 4) & 0x0F;
			sd = sd & 0x07;
			if ((result[14] & (1 << (2 * i + 1))) != 0)
			{
				sd = sd + 1;
			}
			if ((result[13] & (1 << (2 * i + 1))) != 0)
			{
				sd = sd + 1;
			}
			nums[2 * i] = (byte)su;
			nums[2 * i + 1] = (byte)sd;
		}

		int num = (nums[0] * 100000) + (nums[1] * 10000) + 
			(nums[2] * 1000) + (nums[3] * 100) + (nums[4] * 10) + nums[5];
		return num ;
	}

	@Override
	protected int Challenge()
	{
		return 0;
	}

	@Override
	protected boolean Verify(int response)
	{
		if( this.seed.size() != 16 )
		{
			AuAgentServer.GetLog().error("PhoneToken's seed.size invalid,size = " + this.seed.size());
			return false;
		}

		// 依次尝试 rtime, rtime-1, rtime+1, rtime-2, rtime+2，容忍时钟偏差
		int num = this.GetElecNumber();
		System.out.println("num checked");
		if(response!=num)
		{
			// These steps change the field itself, so a full miss leaves rtime two above its
			// starting value and a match leaves it at the matching value.
			this.rtime --;
			int num2 = this.GetElecNumber();
			System.out.println("rtime = " + this.rtime);
			if(response!=num2)
			{
				this.rtime += 2;
				int num3 = this.GetElecNumber();
				System.out.println("rtime = " + this.rtime);
				if(response!=num3)
				{
					this.rtime -= 3;
					int num4 = this.GetElecNumber();
					System.out.println("rtime = " + this.rtime);
					if(response!=num4)
					{
						this.rtime += 4;
						int num5 = this.GetElecNumber();
						System.out.println("rtime = " + this.rtime);
						if(response!=num5)
						{
							return false;
						}
					}
				}
			}
		}
		return true;
		
	}
}
