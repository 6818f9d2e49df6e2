package protocol;

import com.goldhuman.IO.Protocol.Session;

/**
 * An online user: the link it came through, its client sid and address.
 */
public class UserInfo
{
	public Session session;
	public int localsid;
	public int loginip;

	public UserInfo(Session session, int localsid, int loginip)
	{
		this.session = session;
		this.localsid = localsid;
		this.loginip = loginip;
	}
}
