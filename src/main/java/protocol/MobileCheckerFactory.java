package protocol;

import com.goldhuman.Common.Octets;

/**
 * Builds the checker for a handset account: a phone-token checker with the matrix as seed and the
 * current 32-second period.
 */
public class MobileCheckerFactory
{
	private static MobileCheckerFactory instance = new MobileCheckerFactory();

	public static MobileCheckerFactory GetInstance()
	{
		return instance;
	}

	public MatrixChecker Create(int userid, int ip, int algorithm, Octets matrix)
	{
		return new PhoneTokenChecker(userid, ip, matrix, (int)(System.currentTimeMillis() / 1000 / 32));
	}
}
