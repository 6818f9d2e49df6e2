/*
 * Carries au's answer to a matrix-password join request and relays it to the client's link
 * session. Fields go on the wire in declaration order. Process first checks that the link session
 * and the client's session still exist. It then checks that a matching request is still pending in
 * JoinMatrixPasswdReq's timeout map and that forbid records do not stop the login. Only then is
 * the au code mapped, and either a success reply goes to the link or an error is reported,
 * counting the failure against the account's login limit.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.Common.Octets;
import com.goldhuman.IO.Protocol.Manager;
import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.ProtocolException;
import com.goldhuman.IO.Protocol.Rpc;
import com.goldhuman.IO.Protocol.Session;

public final class JoinMatrixPasswdRep extends Protocol
{
	public int				retcode;
	public Octets			account			= new Octets();
	public Octets			token			= new Octets();
	public Octets			challenge		= new Octets();
	public int				checktype;
	public int				userid;
	public int				algorithm;
	/**
	 * Forbid records for the user; ForbidHandler examines them before any reply is built.
	 */
	public Rpc.Data.DataVector	forbid				= new Rpc.Data.DataVector(new GRoleForbid());
	public int				clientsid;
	public int				linksid;
	public Octets			reservedStr		= new Octets();
	public int				reservedInt;
	/**
	 * Link session looked up from linksid during Process; it stays on the instance after the call.
	 */
	private Session		linksession;

	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal(retcode);
		os.marshal(account);
		os.marshal(token);
		os.marshal(challenge);
		os.marshal(checktype);
		os.marshal(userid);
		os.marshal(algorithm);
		os.marshal(forbid);
		os.marshal(clientsid);
		os.marshal(linksid);
		os.marshal(reservedStr);
		os.marshal(reservedInt);
		return os;
	}

	/**
	 * Reads fields in exactly the order marshal writes them; changing only one of the two breaks
	 * decoding.
	 */
	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		retcode = os.unmarshal_int();
		os.unmarshal(account);
		os.unmarshal(token);
		os.unmarshal(challenge);
		checktype = os.unmarshal_int();
		userid = os.unmarshal_int();
		algorithm = os.unmarshal_int();
		os.unmarshal(forbid);
		clientsid = os.unmarshal_int();
		linksid = os.unmarshal_int();
		os.unmarshal(reservedStr);
		reservedInt = os.unmarshal_int();
		return os;
	}

	/**
	 * Gives the clone its own clone of each Octets and of the forbid vector; any failure yields
	 * null rather than a partial copy.
	 */
	public Object clone()
	{
		JoinMatrixPasswdRep o = null;
		try
		{
			o = (JoinMatrixPasswdRep) super.clone();
			o.account = (Octets) account.clone();
			o.token = (Octets) token.clone();
			o.challenge = (Octets) challenge.clone();
			o.forbid = (Rpc.Data.DataVector) forbid.clone();
			o.reservedStr = (Octets) reservedStr.clone();
		}
		catch (Exception e)
		{
			return null;
		}
		return o;
	}

	public void Process(Manager manager, Session session) throws ProtocolException
	{
		// Starts empty so the log lines still work when the account bytes cannot be decoded.
		String name = "";
		try
		{
			name = account.getString();
		}
		catch (Exception e)
		{
			AuAgentServer.GetLog().error("JoinMatrixPasswdRep account.getString() Exception:" + e.getMessage());
		}
		AuAgentServer.GetLog().info(
				"user(account=" + name + ",userid=" + userid + ") receive JoinMatrixPasswdRep from au, checktype=" + checktype + ", retcode=" + retcode);

		// With no link session or no client session there is nobody to answer, so the reply is
		// dropped without a log.
		linksession = AuAgentServer.getSessionByID(linksid);
		if (linksession == null)
			return;

		AuAgentServer server = AuAgentServer.GetInstance();
		SessionInfo info = server.GetSessionInfo(linksession, clientsid);
		if (null == info)
			return;
		// The pending request is found by account, token and challenge bytes. A false result means
		// no pending entry matched, for example because the housekeeper already expired it and ran
		// its OnTimeout, so nothing more is sent.
		if (!JoinMatrixPasswdReq.clearTimeoutCheck(this))
		{
			AuAgentServer.GetLog().info("user(account=" + name + ",userid=" + userid + ") return directly when process JoinMatrixPasswdRep because of the timeout request");
			return;
		}

		// When the forbid handler reports true, the client mapping is dropped and no matrix reply
		// goes out.
		if (ForbidHandler.ProcessForbidInfo(clientsid, linksession, userid, forbid))
		{
			AuAgentServer.RemoveMap(linksession, clientsid);
			return;
		}

		// map au return codes to agent error codes
		switch (retcode)
		{
		// Example: au code 2 becomes ERR_INVALID_ACCOUNT, 3 becomes 9 and 5 becomes
		// ERR_COMMUNICATION; 0 and any other code pass through unchanged, and 0 leads to the
		// success branch.
		case 1:
		case 2:
			retcode = ErrorCode.ERR_INVALID_ACCOUNT;
			break;
		case 3:
			retcode = 9;
			break;
		case 4:
		case 5:
			retcode = ErrorCode.ERR_COMMUNICATION;
			break;
		default:
			break;
		}

		if (retcode == 0)
		{
			AgentMatrixPasswd_Re re = (AgentMatrixPasswd_Re) Protocol.Create("AgentMatrixPasswd_Re");

			re.localsid = clientsid;
			re.retcode = retcode;
			re.userid = userid;
			// The reply carries the account and response stored in the client's session info, not
			// the fields of this message.
			re.Setup(info.account, info.response);
			if (!server.Send(linksession, re))
			{
				// A failed send removes the client mapping, since the link cannot be told of the
				// result.
				AuAgentServer.RemoveMap(linksession, clientsid);
				AuAgentServer.GetLog().error(
						"user(id=" + userid + ") send AgentMatrixPasswd_Re to link failed,retcode=" + retcode + ",client_sid=" + clientsid);
			}
			else
			{
				AuAgentServer.GetLog().info(
						"user(id=" + userid + ") send AgentMatrixPasswd_Re to link with success,retcode=" + retcode + ",client_sid=" + clientsid);
			}
			return;
		}
		else
		{
			// Every failed check counts against the account; once LoginLimitAdd refuses, the
			// client gets ERR_ID_LOCK instead of the mapped code.
			if (!server.LoginLimitAdd(info.account))
			{
				server.SessionError(linksession, clientsid, ErrorCode.ERR_ID_LOCK, "input invalid password exceed LoginLimit", userid);
				return;
			}
			else
			{
				server.SessionError(linksession, clientsid, retcode, "invalid token!", userid);
			}
		}
	}
}
