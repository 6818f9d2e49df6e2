/*
 * Applies forbid records from an auth reply and checks stored login bans. ProcessForbidInfo treats
 * an empty list as lifting the user's login ban. A type 100 record with time above 1 stores a
 * login ban and notifies the requesting link. A type 101 record with time above 1 broadcasts a
 * GMShutup to every link. Other types, and times of 0 or 1, are ignored. CheckBeForbid consults
 * the stored bans.
 */
package protocol;

import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.Rpc;
import com.goldhuman.IO.Protocol.Session;

public class ForbidHandler
{
	//return true if forbid
	public static boolean ProcessForbidInfo(int client_sid,Session link_session,int userid,Rpc.Data.DataVector forbids)
	{
		boolean bforbid = false;
		int size = forbids.size();
		if (size==0)
		{
			UserForbid.getForbidmap().remove(userid);
		}
		else
		{
			for (int i=0; i<size; i++)
			{
				// With several type 100 records, each one overwrites the map entry and sends
				// another notice; the last one stays stored.
				GRoleForbid forbid = (GRoleForbid)forbids.get(i);
				int ftime = forbid.time;
				switch(forbid.type)		// 按封禁类型检查
				{
					case 100: // login forbid
				    if (ftime>1)
					{
                        UserForbid.getForbidmap().put(userid,forbid);
						bforbid = true;

						AgentAnnounceForbidInfo aaf = (AgentAnnounceForbidInfo)Protocol.Create("AgentAnnounceForbidInfo");
						aaf.localsid = client_sid;
						aaf.userid = userid;
						aaf.forbid = forbid;
						AuAgentServer.GetInstance().Send(link_session,aaf);				

						AuAgentServer.GetLog().info("user(id="+userid+") -- FORBID_LOGIN,type="+forbid.type+",time="+forbid.time+",createtime="+forbid.createtime);
					}
					break;
				case 101: // talk forbid
				    if (ftime>1)
					{
				        GMShutup gm_shutup = (GMShutup)Protocol.Create("GMSHUTUP");
						gm_shutup.gmuserid = -1;
						gm_shutup.localsid = -1;
						gm_shutup.dstuserid = userid;
						gm_shutup.forbid_time = ftime;
						gm_shutup.reason = forbid.reason;
						
						AuAgentServer.GetInstance().BroadCastLink(gm_shutup);
						AuAgentServer.GetLog().info("user(id="+userid+") -- FORBID_TALK,type="+forbid.type+",time="+forbid.time+",createtime="+forbid.createtime);
					}
					break;
				}
			}
		}
		
		// True only if at least one type 100 record had time above 1.
		return bforbid;
	}

	/**
	 * Returns true after notifying the link and unregistering the client id; this is the same
	 * handling as AgentUserLogin.CheckLoginCondition.
	 */
	public static boolean CheckBeForbid(int client_sid,Session link_session,int userid)
	{
		GRoleForbid forbid = UserForbid.getForbidmap().get(userid);
        if (null!=forbid)
        {
			AuAgentServer.GetLog().info("user(id="+userid+") be forbid login!");
			
			AgentAnnounceForbidInfo aaf = (AgentAnnounceForbidInfo)Protocol.Create("AgentAnnounceForbidInfo");
			aaf.localsid = client_sid;
			aaf.userid = userid;
			aaf.forbid = forbid;
			
			AuAgentServer.GetInstance().Send(link_session,aaf);				
			AuAgentServer.RemoveMap(link_session,client_sid);           
			return true;
		}
		
		return false;
	}
}
