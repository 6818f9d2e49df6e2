/*
 * Carries a role-list request or reply between the authentication server and the game database, in
 * one framed message whose xid top bit marks a request. unmarshal reads xid first and builds a
 * PassportGetRoleListArg or PassportGetRoleListRes from that bit. Process forwards requests to the
 * game database as PassportGetRoleListReq. If that send fails, it turns this same object into an
 * error reply and sends it back to the authentication server.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.IO.Protocol.Manager;
import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.ProtocolException;
import com.goldhuman.IO.Protocol.Rpc;
import com.goldhuman.IO.Protocol.Session;

public final class PassportGetRoleList extends Protocol
{
	public PassportGetRoleList()
	{
		data = null;
	}

	/**
	 * Clears the request bit. For example, 0x80000005 gives 5.
	 */
	public static int	ClrRequest(int xid)
	{
		return(xid & 0x7fffffff);
	}

	/**
	 * Sets the request bit. For example, 5 gives 0x80000005.
	 */
	public static int	SetRequest(int xid)
	{
		return(xid | 0x80000000);
	}

	public static boolean	IsRequest(int xid)
	{
		return((xid & 0x80000000) != 0);
	}

	public int		xid;
	public Rpc.Data		data;

	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal(xid);
		os.marshal(data);
		return os;
	}

	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		xid = os.unmarshal_int();
		// The request bit decides which payload type the following bytes are read into.
		if( IsRequest(xid) )
		{
			data = new PassportGetRoleListArg();
			os.unmarshal(data);
		}
		else
		{
			data = new PassportGetRoleListRes();
			os.unmarshal(data);
		}
		return os;
	}

	/**
	 * GetArg and GetRes create a payload when none exists, and cast whatever data already holds.
	 */
	public PassportGetRoleListArg GetArg()
	{
		if( data == null )
			data = new PassportGetRoleListArg();
		return (PassportGetRoleListArg) data;
	}

	public PassportGetRoleListRes GetRes()
	{
		if( data == null )
			data = new PassportGetRoleListRes();
		return (PassportGetRoleListRes) data;
	}

	public void Process(Manager manager, Session session) throws ProtocolException
	{
		if( IsRequest(xid) )
		{
			PassportGetRoleListArg arg = GetArg();
			PassportGetRoleListReq res = (PassportGetRoleListReq)Protocol
					.Create("PassportGetRoleListReq");
			// The forwarded request keeps the original xid with its request bit, along with the
			// user id.
			res.xid  = xid ;
			res.userid = arg.userid;
			AuAgentServer.GetLog().info("user(id=" + arg.userid + "),receive PassportGetRoleList from au");
			if (!GameDBClient.GetInstance().Send(res))
			{
				AuAgentServer.GetLog().error("user(id=" + arg.userid + "),send PassportGetRoleList to gamedbd failed");
				PassportGetRoleListRes rre = new PassportGetRoleListRes();
				rre.retcode = ErrorCode.ERR_AGENT_SEND;
				// Clearing the bit and swapping in the error payload turn this object into the
				// reply itself.
				xid  = PassportGetRoleList.ClrRequest(xid );
				data = rre;
				//回应
				if (!GAuthClient.GetInstance().Send(this))
				{
					AuAgentServer.GetLog().error("user(id=" + arg.userid + "),send PassportGetRoleList to au failed!");
				}
			}
		}
	}

    public Object clone() {
        try {
            return super.clone();
        } catch (Exception e) {
            return null;
        }
    }
}
