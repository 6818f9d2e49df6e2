package protocol;

import com.goldhuman.Common.Octets;

/**
 * What the agent keeps about one client's login, from AgentMatrixPasswd until the link is answered.
 */
public class SessionInfo
{
	public Octets account = new Octets();
	public Octets response = new Octets();
	public Octets challenge = new Octets();
	public int userid;
	public int algorithm;
	public MatrixChecker checker;
	public boolean isElecLogin;
}
