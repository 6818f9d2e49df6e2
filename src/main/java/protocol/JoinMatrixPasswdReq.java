/*
 * Defines the matrix-password join request sent to au and tracks each outstanding one until its
 * answer arrives or it expires. startTimeoutCheck stores the request under a key built from its
 * account, token and challenge bytes. JoinMatrixPasswdRep later calls clearTimeoutCheck with the
 * same three values to claim it. A static housekeeper driven by the shared TimerObserver removes
 * entries whose watchdog exceeds time_policy and calls OnTimeout on them, which reports a
 * communication error to the link. Whichever of the two removes an entry first acts on it, so the
 * answer and the expiry never both handle one stored request.
 */
package protocol;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.Common.Octets;
import com.goldhuman.Common.TimerObserver;
import com.goldhuman.IO.Protocol.Manager;
import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.ProtocolException;
import com.goldhuman.IO.Protocol.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public final class JoinMatrixPasswdReq extends Protocol
{
	public Octets		account			= new Octets();
	public Octets		token			= new Octets();
	public Octets		challenge		= new Octets();
	public int			checktype;
	public int			loginip;
	public int			clientsid;
	public int			linksid;
	public Octets		reservedStr	= new Octets();
	public int			reservedInt;
	
	/**
	 * Expiry threshold compared with each key's watchdog Elapse value; an entry expires only once
	 * Elapse is strictly greater. Shared by all requests.
	 */
	public static int time_policy;
	
	/**
	 * Synchronized map, so single put and remove calls are atomic; the housekeeper also locks it
	 * while iterating.
	 */
	private static Map<MapKey, JoinMatrixPasswdReq> checkTimeoutMap = Collections.synchronizedMap(new HashMap<MapKey, JoinMatrixPasswdReq>());

	public OctetsStream marshal(OctetsStream os)
	{
		os.marshal(account);
		os.marshal(token);
		os.marshal(challenge);
		os.marshal(checktype);
		os.marshal(loginip);
		os.marshal(clientsid);
		os.marshal(linksid);
		os.marshal(reservedStr);
		os.marshal(reservedInt);
		return os;
	}

	public OctetsStream unmarshal(OctetsStream os) throws MarshalException
	{
		os.unmarshal(account);
		os.unmarshal(token);
		os.unmarshal(challenge);
		checktype = os.unmarshal_int();
		loginip = os.unmarshal_int();
		clientsid = os.unmarshal_int();
		linksid = os.unmarshal_int();
		os.unmarshal(reservedStr);
		reservedInt = os.unmarshal_int();
		return os;
	}

	public Object clone()
	{
		JoinMatrixPasswdReq o = null;
		try
		{
			o = (JoinMatrixPasswdReq) super.clone();
			o.account = (Octets) account.clone();
			o.token = (Octets) token.clone();
			o.challenge = (Octets) challenge.clone();
			o.reservedStr = (Octets) reservedStr.clone();
		}
		catch (Exception e)
		{
			return null;
		}
		return o;
	}

	/**
	 * Receiving this message does nothing; outcomes are handled through JoinMatrixPasswdRep and
	 * OnTimeout.
	 */
	public void Process(Manager manager, Session session) throws ProtocolException
	{
	}

	private static class MapKey
	{
		/**
		 * Starts counting when the key is built, so a stored request's age runs from
		 * startTimeoutCheck; keys built only for lookup carry a timer that is never read.
		 */
		private TimerObserver.WatchDog timer = new TimerObserver.WatchDog();
		/**
		 * Concatenation of account, token and challenge bytes; the only input to hashCode and
		 * equals.
		 */
		private Octets key = new Octets(0);
		
		/**
		 * Static, so the observer is created and registered once, when MapKey is first
		 * constructed.
		 */
		private static HouseKeeper housekeeper = new HouseKeeper();
		
		public MapKey(Octets account, Octets token, Octets challenge)
		{
			key.insert(key.size(), account);
			key.insert(key.size(), token);
			key.insert(key.size(), challenge);
		}
		
		public int hashCode()
		{
			return key.hashCode();
		}
		
		/**
		 * Equality is by byte content alone, which lets a freshly built lookup key find the stored
		 * key even though their timers differ.
		 */
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			MapKey another = (MapKey)obj;
			if (key.compareTo(another.key) == 0)
				return true;
			return false;
		}
		
		// periodically removes expired requests and reports their timeout
		private static class HouseKeeper implements Observer
		{
			public HouseKeeper()
			{
				TimerObserver.GetInstance().addObserver(this);
			}
			
			public void update(Observable o, Object arg)
			{
				// Expired entries are removed through the iterator and their OnTimeout runs only
				// after the walk. The walk holds the map's lock, so no put changes it meanwhile.
				List<JoinMatrixPasswdReq> timeouts = new ArrayList<JoinMatrixPasswdReq>();
				synchronized (checkTimeoutMap) {
				for (Iterator<Map.Entry<MapKey, JoinMatrixPasswdReq>> it = checkTimeoutMap.entrySet().iterator(); it.hasNext();)
				{
					Map.Entry<MapKey, JoinMatrixPasswdReq> entry = it.next();
					// Example: with time_policy 30, an entry whose Elapse reads 31 expires and one
					// reading 30 is kept.
					if (time_policy < entry.getKey().timer.Elapse())
					{
						timeouts.add(entry.getValue());
						it.remove();
					}
				}
				}
				// Runs with the map lock released, so logging and session error reporting do not
				// hold up puts and removes.
				for (JoinMatrixPasswdReq one : timeouts)
					one.OnTimeout(1);
			}
		}
	}
	
	public static void startTimeoutCheck(JoinMatrixPasswdReq argument)
	{
		MapKey mapkey = new MapKey(argument.account, argument.token, argument.challenge);
		// A repeated start with the same three byte strings replaces the stored request, but
		// HashMap keeps the first key object. The age therefore still counts from the first start,
		// and the replaced request never gets OnTimeout.
		checkTimeoutMap.put(mapkey, argument);
	}
	
	public static boolean clearTimeoutCheck(JoinMatrixPasswdRep result)
	{
		MapKey mapkey = new MapKey(result.account, result.token, result.challenge);
		// remove is atomic on the synchronized map, so only one of this call and the housekeeper
		// gets the entry.
		JoinMatrixPasswdReq one = checkTimeoutMap.remove(mapkey);
		if (one == null)
			return false;
		return true;
	}
	
	public void OnTimeout(int kind)
	{
		String name = "";
		try
		{
			name = account.getString();
		}
		catch (Exception e)
		{
			AuAgentServer.GetLog().error("JoinMatrixPasswdReq account.getString() Exception:" + e.getMessage());
		}
		// Kind 0 logs a send failure and kind 1 a timeout; any other kind logs nothing but still
		// counts and reports below.
		if (kind == 0)
			AuAgentServer.GetLog().info("user(account=" + name + ") could not send JoinMatrixPasswdReq to au,loginip=" + GAuthClient.getIP(loginip) + ",localsid=" + clientsid + ", linksid=" + linksid );
		else if (kind == 1)
			AuAgentServer.GetLog().info("JoinMatrixPasswdReq timeout!user(account=" + name + ")," + "loginip=" + GAuthClient.getIP(loginip) + ",localsid=" + clientsid + ", linksid=" + linksid);
		
		// Every call counts toward the timeout limit, whatever the kind.
		GAuthClient.GetInstance().TimeoutLimitAdd(1);
		// If the link session has closed, the count above still stands but no error can be
		// reported.
		Session linksession = AuAgentServer.getSessionByID(linksid);
		if (linksession == null)
			return;
		// Reports ERR_COMMUNICATION with userid -1 rather than a real id.
		AuAgentServer.GetInstance().SessionError(linksession, clientsid, ErrorCode.ERR_COMMUNICATION,"time out!", -1);
	}
}
