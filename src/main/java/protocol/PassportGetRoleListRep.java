/*
 * Handles the role-list reply from the game database. It decodes xid, retcode and the role vector
 * in that order. It then builds a PassportGetRoleList RPC whose result carries the same retcode
 * and roles, and sends it to the auth client. The request id is restored with ClrRequest before
 * sending. When TimeoutLimitAsk(1) returns false the reply is dropped without a log entry.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.IO.Protocol.Manager;
import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.ProtocolException;
import com.goldhuman.IO.Protocol.Rpc;
import com.goldhuman.IO.Protocol.Session;

public final class PassportGetRoleListRep extends Protocol
{
	public int xid;
	public int retcode;
	/**
	 * The RoleSimpleInfo prototype tells the vector which element type to build for each entry
	 * while unmarshalling.
	 */
	public Rpc.Data.DataVector rolelist=new Rpc.Data.DataVector(new RoleSimpleInfo());
	/**
	 * 系列化要念
	 */
	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal(xid);
		os.marshal(retcode);
		os.marshal(rolelist);
		return os;
	}

	/**
	 * 反系列化要念
	 */
	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		xid=os.unmarshal_int();
		retcode=os.unmarshal_int();
		os.unmarshal(rolelist);
		return os;
	}

	/**
	 * 拷贝要念
	 */
	public Object clone()
	{
		try
		{
			PassportGetRoleListRep t = (PassportGetRoleListRep) super.clone();
			t.rolelist=(Rpc.Data.DataVector)rolelist.clone();
			return t;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public void Process(Manager manager, Session session) throws ProtocolException
	{
		AuAgentServer.GetLog().info("receive PassportGetRoleListRep from gamedbd");
		PassportGetRoleList rpc = (PassportGetRoleList)Protocol.Create("PassportGetRoleList");
		rpc.xid = PassportGetRoleList.ClrRequest(xid); //取得AU的会话ID
		PassportGetRoleListRes rpcres = rpc.GetRes();
		rpcres.retcode = retcode;
		// The result holds the same vector reference as this reply; the assignment makes no copy.
		rpcres.rolelist = rolelist;
		
		GAuthClient auclient = GAuthClient.GetInstance();
		//发送给au进行答复
		if( ! auclient.TimeoutLimitAsk(1) )
		{
			return;
		}
		if( ! auclient.Send(rpc) )
		{
			AuAgentServer.GetLog().error("send PassportGetRoleList to au failed,retcode=" + retcode);
		}

	}

};
