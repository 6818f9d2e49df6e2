package protocol;

/**
 * A login failure: the code sent to the link, a log text and the user.
 */
public class CErrorCodeException extends Exception
{
	private int code;
	private String info;
	private int userid;

	public CErrorCodeException(int code, String info, int userid)
	{
		super(info);
		this.code = code;
		this.info = info;
		this.userid = userid;
	}

	public int getCode()
	{
		return code;
	}

	public String getInfo()
	{
		return info;
	}

	public int getUserid()
	{
		return userid;
	}
}
