/*
 * Integer result codes shared across the protocol handlers, where 0 means success. The values are
 * not contiguous: for example 8, 10, 21 and 22 sit beside codes above 130. Each constant's number
 * is what goes on the wire, so changing one changes what peers receive.
 */
package protocol;

public final class ErrorCode
{
	public final static int ERR_COMMUNICATION = 8;
	public final static int ERR_MULTILOGIN = 10;
	public final static int ERR_AGENT_SEND = 21;
	public final static int ERR_AGENT_TIMEOUT = 22;
	public final static int ERR_SUCCESS = 0;
	public final static int ERR_INVALID_ACCOUNT = 2;
	public final static int ERR_INVALID_PASSWORD = 3;
	public final static int ERR_IP_LOCK = 26;
	public final static int ERR_PHONE_LOCK = 130;
	public final static int ERR_PHONETOKEN_LOCK = 137;
	public final static int ERR_MATRIXLIMIT = 29;
	public final static int ERR_PHONETOKENLIMIT = 31;
	public final static int ERR_ZONGHENG_ACCOUNT = 132;
	
	public final static int ERR_STOPPED_ACCOUNT = 133;
	public final static int ERR_ELEC_NUMBER_USED = 134;
	public final static int ERR_LOGIN_LIMIT=135;
	public final static int ERR_NOT_ACTIVED=131;
	
	/**从服务器端踢出账号*/
	public final static int ERR_KICKOUT = 32;
	/**服务器负荷过载*/
	public final static int ERR_SERVER_OVERLOAD = 39;
	
	public final static int ERR_MATRIXFAILURE = 28;
	public final static int ERR_PHONETOKENFAILURE = 30;
	public final static int ERR_ID_LOCK = 27;


}
