// Stand-in for gamedbd, the game database server: answers Auagent's role-list requests from a roles file.
package peer;

import com.goldhuman.Common.Octets;
import com.goldhuman.IO.Protocol.Protocol;
import protocol.PassportGetRoleListRep;
import protocol.PassportGetRoleListReq;
import protocol.RoleSimpleInfo;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class GameDB
{
	public static void main(String[] args) throws Exception
	{
		Peer peer = new Peer(args[0]);
		List<String[]> roles = Peer.Read(Peer.Find("GameDB", "roles"), 4);
		int port = Integer.parseInt(Peer.Find("GameDB", "port"));
		System.out.println("! gamedbd: " + roles.size() + " roles; waiting for Auagent on port " + port);
		peer.Serve(port, p -> {
			if (!(p instanceof PassportGetRoleListReq req))
				return;
			PassportGetRoleListRep rep = (PassportGetRoleListRep) Protocol.Create("PassportGetRoleListRep");
			rep.xid = req.xid;
			rep.retcode = 0;
			for (String[] r : roles)
				if (Integer.parseInt(r[0]) == req.userid)
				{
					RoleSimpleInfo role = new RoleSimpleInfo();
					role.roleid = Long.parseLong(r[1]);
					role.rolename = new Octets(r[2].getBytes(StandardCharsets.UTF_8));
					role.level = Integer.parseInt(r[3]);
					rep.rolelist.add(role);
				}
			peer.Send(rep);
		});
	}
}
