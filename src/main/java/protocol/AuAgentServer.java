/*
 * Singleton protocol manager for link connections; it also holds the shared state the login
 * handlers read. When a link connects, it is added to the live set, sent the zone id and aid, and
 * then sent the current merchant discount list. It also receives a numeric link id kept in two
 * inverse maps. A per-link map of client id to SessionInfo is filled by InsertMap and emptied by
 * RemoveMap or SessionError; disconnecting discards it whole. Static SpeedLimit counters are
 * wrapped by Ask/Add methods, each locking only its own limiter.
 */
package protocol;

import com.goldhuman.Common.Octets;
import com.goldhuman.IO.Protocol.Manager;
import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.Session;
import com.goldhuman.IO.Protocol.State;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;

public final class AuAgentServer extends Manager
{
	public int zoneid;
	public int aid;

	private static Logger log=null;
	/**
	 * Live link sessions; BroadCastLink iterates this set.
	 */
	private Set<Session> set = Collections.synchronizedSet(new HashSet<Session>());
	/**
	 * Link session to client id to SessionInfo; an inner map is dropped as soon as it becomes
	 * empty.
	 */
	private static Map<Session,Map<Integer,SessionInfo>> sessionmap=Collections.synchronizedMap(new HashMap<Session,Map<Integer,SessionInfo>>()); 

	public static SpeedLimit<Octets> loginlimit = new SpeedLimit<Octets>();
	public static SpeedLimit<Integer> matrixlimit = new SpeedLimit<Integer>();
	public static SpeedLimit<Integer> phonetokenlimit = new SpeedLimit<Integer>();
	
	public static SpeedLimit<Integer> couponlimit = new SpeedLimit<Integer>();
	public static SpeedLimit<Integer> coupon_exchange_limit = new SpeedLimit<Integer>();

	/**
	 * Each Ask/Add pair locks only its own limiter, so checks on different limiters never block
	 * each other.
	 */
	public boolean LoginLimitAsk(Octets key)
	{
		synchronized(loginlimit)
		{
			return loginlimit.ask(key);
		}
	}

	public boolean LoginLimitAdd(Octets key)
	{
		synchronized(loginlimit)
		{
			return loginlimit.add(key);
		}
	}

	public boolean MatrixLimitAsk(int key)
	{
		synchronized(matrixlimit)
		{
			return matrixlimit.ask(key);
		}
	}

	public boolean MatrixLimitAdd(int key)
	{
		synchronized(matrixlimit)
		{
			return matrixlimit.add(key);
		}
	}

	public boolean PhoneTokenLimitAsk(int key)
	{
		synchronized(phonetokenlimit)
		{
			return phonetokenlimit.ask(key);
		}
	}

	public boolean PhoneTokenLimitAdd(int key)
	{
		synchronized(phonetokenlimit)
		{
			return phonetokenlimit.add(key);
		}
	}
	
	public boolean CouponLimitAsk(int key)
	{
		synchronized(couponlimit)
		{
			return couponlimit.ask(key);
		}
	}

	public boolean CouponLimitAdd(int key)
	{
		synchronized(couponlimit)
		{
			return couponlimit.add(key);
		}
	}	

	public boolean CouponExchangeLimitAsk(int key)
	{
		synchronized(coupon_exchange_limit)
		{
			return coupon_exchange_limit.ask(key);
		}
	}

	public boolean CouponExchangeLimitAdd(int key)
	{
		synchronized(coupon_exchange_limit)
		{
			return coupon_exchange_limit.add(key);
		}
	}	
	
	/**
	 * Keyed by user id; AgentUserLogin only reads it to log an existing login.
	 */
	private static Map<Integer,UserInfo> usermap = Collections.synchronizedMap(new HashMap<Integer,UserInfo>());

	public static Map<String,Integer> thirdpartymap = Collections.synchronizedMap(new HashMap<String,Integer>());
	
	/**
	 * DiscountAnnounce.Process replaces this vector wholesale; OnAddSession sends its contents to
	 * each new link.
	 */
	public static Vector<MerchantDiscount> mds = new Vector<MerchantDiscount>();
	
	/**
	 * Starts at 1, so assigned link ids are at least 1, and the 0 that getIDBySession returns for
	 * an unknown session cannot match one.
	 */
	public static AtomicInteger count = new AtomicInteger(1);
	
	/**
	 * Kept as exact inverses: both maps are updated together on add and on delete.
	 */
	private static Map<Integer,Session>  linksid2session = Collections.synchronizedMap(new HashMap<Integer,Session>());
	private static Map<Session,Integer>  session2linksid = Collections.synchronizedMap(new HashMap<Session,Integer>());	
	
	public static int overload = 0;

	public static Map<Integer,UserInfo> GetUsermap() { return usermap; }

	private AuAgentServer()
	{
	}

	/**
	 * Created eagerly; the private constructor means this is the only instance.
	 */
	private static AuAgentServer instance=new AuAgentServer();

	public static AuAgentServer GetInstance()
	{
		return instance;
	}

	protected void OnAddSession(Session session)
	{
		set.add(session);

		GetLog().info("AuAgentServer::OnAddSession,add a link,peer="+session.getPeerAddress());
		
		AgentAnnounceZoneid rpc = (AgentAnnounceZoneid)Protocol.Create("AGENTANNOUNCEZONEID");
		rpc.zoneid = this.zoneid;
		rpc.aid = this.aid;
		rpc.reserved1 = 0;
		rpc.reserved2 = 0;
		if (!this.Send(session,rpc))
		{
			GetLog().error("AuAgentServer::Send AgentAnnounceZoneid to link failed!");
		}
		else
		{
			GetLog().info("AuAgentServer::Send AgentAnnounceZoneid to link ok!");
		}
		
		DiscountAnnounce announce = (DiscountAnnounce)Protocol.Create("DiscountAnnounce");
		
		Iterator<MerchantDiscount> iter = mds.iterator();
		while(iter.hasNext()) {
			MerchantDiscount d = iter.next();
			System.out.println(d.discount.size());
			announce.discount.add(d);
		}
		
		if(!this.Send(session,announce)){
			GetLog().error("AuAgentServer::Send annouce to link failed!");
		}else{
			GetLog().info("AuAgentServer::Send annouce to link ok! size = " +announce.discount.size());
		}
		
		// Example: the first two links get ids 1 and 2, with each pair stored in both directions.
		int id = count.getAndIncrement();
		session2linksid.put(session, id);
		linksid2session.put(id, session);
	}

	/**
	 * Removing the session from sessionmap discards every client SessionInfo of that link in one
	 * step.
	 */
	protected void OnDelSession(Session session)
	{
		set.remove(session);
		sessionmap.remove(session);
		
		// The removed id is used to clear the reverse entry; a session with no id is only logged.
		Integer id = session2linksid.remove(session);
		if(id!=null){
			linksid2session.remove(id);
		}else{
			GetLog().error("AuAgentServer::OnDelSession error, can not find any linksid from session2linksid with specified session");
		}
		
		GetLog().info("AuAgentServer::OnDelSession,delete a link,peer="+session.getPeerAddress());
	}

	protected State GetInitState()
	{
	    return State.Get("AuAgentServer");
	}

	protected String Identification()
	{
	    return "AuAgentServer";
	}

	/**
	 * Locking sessionmap makes the get-or-create of the inner map atomic with RemoveMap's
	 * remove-if-empty. Without it, a put could land in an inner map that was just dropped.
	 */
	public static void InsertMap(Session session,int client_sid,SessionInfo sinfo)
	{
		synchronized(sessionmap) {
		Map<Integer,SessionInfo> map = sessionmap.get(session);
		if (null==map)
		{
			map = Collections.synchronizedMap(new HashMap<Integer,SessionInfo>());
			sessionmap.put(session,map);
		}
		
		map.put(client_sid,sinfo);
		}
	}

	public static void RemoveMap(Session session,int client_sid)
	{
		synchronized(sessionmap) {
		Map<Integer,SessionInfo> map = sessionmap.get(session);
		// An unknown link is a quiet no-op.
		if (null==map) return;
		
		map.remove(client_sid);

		if (map.isEmpty())
		{
			sessionmap.remove(session);
		}
		}
	}

	/**
	 * Returns null when either the link or the client id is unknown.
	 */
	public SessionInfo GetSessionInfo(Session session,int client_sid)
	{
		Map<Integer,SessionInfo> map = sessionmap.get(session);
		if (null==map)
		{
			return null;
		}
		
		return map.get(client_sid);
	}

	/**
	 * Does nothing if the client id is not registered.
	 */
	public void AddChecker(Session session,int client_sid,MatrixChecker checker)
	{
		SessionInfo sinfo = GetSessionInfo(session,client_sid);
		if (null==sinfo) return;
		
		sinfo.checker = checker;
	}

	/**
	 * Sends ErrorInfo with the client id and code to the link and logs it. It then unregisters the
	 * client id, so handlers that call GetSessionInfo ignore later messages for it.
	 */
	public void SessionError(Session session,int client_sid,int errcode,String extra,int userid)
	{
		ErrorInfo einfo = (ErrorInfo)Protocol.Create("ErrorInfo");
		einfo.localsid = client_sid;
		einfo.errcode = errcode;
		GetInstance().Send(session,einfo);

		GetLog().info("user(id="+userid+") error(code="+errcode+",info=\""+extra+"\"),client_sid="+client_sid);

		RemoveMap(session,client_sid);
	}

	public void BroadCastLink(Protocol p){
		Iterator<Session> iter;
		// Iterating a synchronizedSet requires holding its lock; the same protocol object is sent
		// to every link.
		synchronized(set){
			iter = set.iterator();
			while(iter.hasNext()){
				GetInstance().Send(iter.next(),p);
			}
		}
		GetLog().info("BroadCastLink protocol,type="+p.getType());           
	}
	
	/**
	 * Lazy initialisation; synchronized so the XML configuration runs once. The relative file name
	 * resolves against the working directory.
	 */
	public static synchronized Logger GetLog()
	{
		if (null==log)
        {
			DOMConfigurator.configure("log4j.xml");
            log = Logger.getLogger("AuAgentServer.class");
        }
        return log;
	}

	/**
	 * Returns null, after logging, when the id has no session.
	 */
	public static Session getSessionByID(int sid){
		Session s;
		if((s = linksid2session.get(sid)) == null){
			log.error("Can not fetch session by id");
		}
		return s;
	}
	
	/**
	 * Returns 0 for an unknown session.
	 */
	public static int getIDBySession(Session session){
		Integer i;
		if((i = session2linksid.get(session)) == null){
			log.error("Can not fetch id by session");
		}
		return i == null ? 0 : i;
	}
}
