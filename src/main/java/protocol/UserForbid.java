/*
 * Holds login forbids by user id in one synchronized map that other code fills through
 * getForbidmap. As a TimerTask it removes, and logs, each forbid whose createtime plus time in
 * seconds lies before now.
 */
package protocol;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

/**
 * Login forbids per user. Run each minute, it drops the forbids that have run out.
 */
public class UserForbid extends TimerTask
{
	private static Map<Integer, GRoleForbid> forbidmap = Collections.synchronizedMap(new HashMap<Integer, GRoleForbid>());

	public static Map<Integer, GRoleForbid> getForbidmap()
	{
		return forbidmap;
	}

	public void run()
	{
		long now = System.currentTimeMillis() / 1000;
		// Iterating a synchronizedMap's view needs the map's own lock, or a concurrent put could
		// break the loop.
		synchronized (forbidmap)
		{
			for (Iterator<Map.Entry<Integer, GRoleForbid>> it = forbidmap.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry<Integer, GRoleForbid> entry = it.next();
				GRoleForbid forbid = entry.getValue();
				if ((long)forbid.createtime + forbid.time < now)
				{
					it.remove();
					AuAgentServer.GetLog().info("user(id=" + entry.getKey() + ") forbid expired,type=" + forbid.type + ",time=" + forbid.time + ",createtime=" + forbid.createtime);
				}
			}
		}
	}
}
