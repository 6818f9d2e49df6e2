package protocol;

import com.goldhuman.IO.Protocol.Manager;
import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.ReconnectTask;
import com.goldhuman.IO.Protocol.Session;
import com.goldhuman.IO.Protocol.State;

/**
 * Singleton manager for the link to gamedbd. It keeps at most one session in s and reconnects
 * five seconds after a drop or a failed connect.
 */
public final class GameDBClient extends Manager
{
	private static GameDBClient instance = new GameDBClient();

	public Session s;
	private Object locker = new Object();

	public static GameDBClient GetInstance()
	{
		return instance;
	}

	protected void OnAddSession(Session session)
	{
		synchronized (locker)
		{
			if (null != s)
			{
				Close(session);
				return;
			}
			s = session;
		}
		AuAgentServer.GetLog().info("GameDBClient::connect to gamedbd success!");
	}

	protected void OnDelSession(Session session)
	{
		synchronized (locker)
		{
			if (session != s) // a second session closed in OnAddSession
				return;
			s = null;
			com.goldhuman.Common.TimerTask.AddTimerTask(new ReconnectTask(this, 1), 5);
		}
		AuAgentServer.GetLog().info("=========GameDBClient::disconnect from gamedbd! ");
	}

	protected void OnAbortSession(Session session)
	{
		synchronized (locker)
		{
			s = null;
			com.goldhuman.Common.TimerTask.AddTimerTask(new ReconnectTask(this, 1), 5);
		}
		AuAgentServer.GetLog().info("=========GameDBClient::connect to gamedbd failed! ");
	}

	protected State GetInitState()
	{
		return State.Get("GameDBClient");
	}

	protected String Identification()
	{
		return "GameDBClient";
	}

	public boolean Send(Protocol p)
	{
		Session session = s;
		if (null == session)
			return false;
		return Send(session, p);
	}
}
