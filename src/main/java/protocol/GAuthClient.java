/*
 * Keeps a single connection from this agent to the AU side, as one process-wide manager. A new
 * session is accepted only while none is up, and is then greeted with a CertRequest or an
 * AnnounceZoneid3 depending on issupport_cert. When a session closes or fails, the shared state is
 * cleared and, while bl_zoneid_valid holds, a reconnect is scheduled with a doubling backoff.
 * Other classes send through Send(Protocol), which checks the current session and bl_keepalive. A
 * background timer polls a shared timeout limiter, which RPC timeouts feed, and drops the session
 * when the limiter refuses.
 */
package protocol;

import com.goldhuman.Common.Octets;
import com.goldhuman.IO.Protocol.Manager;
import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.ReconnectTask;
import com.goldhuman.IO.Protocol.Session;
import com.goldhuman.IO.Protocol.State;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Timer;

public final class GAuthClient extends Manager
{ 
    /**
     * Created during class initialisation before the static timer block runs, so the timer task's
     * GetInstance call always finds it set.
     */
    private static GAuthClient instance = new GAuthClient (); 

    /**
     * Starts at 1 in the constructor and is cleared by OnAddSession after the first accepted
     * session, so only the first AnnounceZoneid3 can carry 1.
     */
    private byte blreset;  //重连后，blreset=0,避免重复玩家数据 

    /**
     * The current session, or null while disconnected; the session callbacks write it under
     * locker_state, while Send and ActiveCloseAuSession read it without the lock.
     */
    public Session s;
    public Octets d_key1;
    /**
     * Set true only after an AnnounceZoneid3 greeting is sent and cleared on every disconnect;
     * while it is false, Send(Protocol) lets through only protocol types 545, 547 and 527.
     */
    public boolean bl_keepalive;
    /**
     * When false, a lost or failed session is not retried, because neither disconnect callback
     * calls Reconnect.
     */
    public boolean bl_zoneid_valid;

    // GAU连接状态 
    private boolean conn_state;
    /**
     * Lock shared by the three session callbacks; it keeps the check-and-set of conn_state in
     * OnAddSession atomic against a concurrent disconnect.
     */
    private Object  locker_state = new Object ();

    // 重连指数退避控制 
    private static final int BACKOFF_INIT     =  4;
    private static final int BACKOFF_DEADLINE = 16;
    /**
     * Delay handed to AddTimerTask for the next reconnect: 4, then 8, then 16, then capped at 16
     * for every later attempt; it resets to 4 once a session is accepted.
     */
    private int backoff;

    // 超时预警相关
    public int timeoutwindow;
    public int timeouthigh;
    public int issupport_cert;

    public int isabroad;  // 1 abroad; 0 china
    
    //对超时次数进行预警
    static {
        // Named timer thread whose first run is 3000*60 = 180000 ms after class initialisation,
        // then every 190000 ms; it uses key 1, the same key InstantAddCash.OnTimeout adds to, and
        // closes the current session when the limiter refuses.
        new Timer("auagent-GAuthClient").schedule(new java.util.TimerTask () {
            @Override
                public void run () {
                    final GAuthClient client = GAuthClient.GetInstance ();
                   
                    if (!client.TimeoutLimitAsk (1)) {
                        AuAgentServer.GetLog().info("too many timeout,close the old session between au---------");
                        client.Close(client.s);
                    }
                }
            }, 3000*60, 190000L);
    }

    /**
     * Assigned after the static timer block in textual order; the first timer run is delayed three
     * minutes, past class initialisation, so the task sees it set. Both accessors lock on this
     * object because the timer thread and the protocol threads share it.
     */
    public static SpeedLimit<Integer> timeoutlimit = new SpeedLimit<Integer> (); 
    
    public boolean TimeoutLimitAsk (int key) {
        synchronized (timeoutlimit) {
            return timeoutlimit.ask (key);
        }
    }

    public boolean TimeoutLimitAdd (int key) {
        synchronized (timeoutlimit) {
            return timeoutlimit.add (key);
        }
    }

    // 重连 
    private void Reconnect ()
    {
        // Schedules the attempt with the current delay, then doubles the delay for the next
        // failure; both callers hold locker_state. Starting from 4, the successive delays are 4,
        // 8, 16, 16.
        com.goldhuman.Common.TimerTask.AddTimerTask (new ReconnectTask (this, 1), backoff);
        backoff *= 2;
        if (backoff > BACKOFF_DEADLINE) backoff = BACKOFF_DEADLINE;
    }
    
    public GAuthClient ()
    {
	conn_state = false;
	backoff = BACKOFF_INIT;
	blreset = 1;
        d_key1 = new Octets ();
        bl_keepalive = false;
        issupport_cert = 1; // Default is true
        isabroad = 1;//先写死成海外版
        bl_zoneid_valid = true;
    }

    public boolean GetConnectState ()
    {
	return conn_state;
    }
    public byte GetBlreset ()
    {
	return blreset;
    }

    /* 连接成功 */
    protected void OnAddSession (Session session)               
    {
	synchronized (locker_state) { 
	    // Only one session may be live: a second session that arrives while connected is closed at
	    // once and gets no greeting.
	    if (conn_state) { 
		Close (session);
		return;
            }
	    conn_state = true;
            s = session;
	    backoff = BACKOFF_INIT;
	}

        // A value of 1 sends a CertRequest and leaves bl_keepalive false; 0 sends AnnounceZoneid3;
        // any other value sends nothing.
        if (issupport_cert==1) {
    	        CertRequest request = (CertRequest)Protocol.Create ("CertRequest");
                request.reserved1 = 0;
                if(Send (session, request))
                {
    	                AuAgentServer.GetLog().info("(zoneid="+AuAgentServer.GetInstance().zoneid+",aid="+AuAgentServer.GetInstance().aid+") send CertRequest to au ok.");
                }
                else
                {
    	                AuAgentServer.GetLog().info("(zoneid="+AuAgentServer.GetInstance().zoneid+",aid="+AuAgentServer.GetInstance().aid+") send CertRequest to au failed");
                }
        } else if (issupport_cert==0) {
	    AnnounceZoneid3 request = (AnnounceZoneid3)Protocol.Create ("AnnounceZoneid3");
	    request.zoneid = AuAgentServer.GetInstance().zoneid;
	    request.aid = AuAgentServer.GetInstance().aid;
	    request.blreset = blreset;

	    // 设置 IP List 
	    request.ip1 = 0;
            request.ip2 = 0;
	    request.ip3 = 0;

	    // Only the first three addresses from getLocalIPList are announced; unused slots stay 0,
	    // which getIP prints as 0.0.0.0.
	    int ip[] = getLocalIPList();
	    if (ip.length >= 1) {
		request.ip1 = ip[0];
	    }
	    if (ip.length >= 2) {
                request.ip2 = ip[1]; 
	    }
	    if (ip.length >= 3) {
                request.ip3 = ip[2]; 
	    }
            request.version = 1;
            request.reserved = 0;

            if (Send (session, request))
            {
		    // From here on, Send(Protocol) accepts every protocol type for this session.
		    bl_keepalive = true;
		    AuAgentServer.GetLog().info("(zoneid="+request.zoneid+",aid="+request.aid+") send AnnounceZoneid3 to au ok,blreset="+request.blreset+",version="+request.version+",ip1="+getIP(request.ip1)+",ip2="+getIP(request.ip2)+",ip3="+getIP(request.ip3));
	    }
	    else
	    {
		    AuAgentServer.GetLog().info("(zoneid="+request.zoneid+",aid="+request.aid+") send AnnounceZoneid3 to au failed,blreset="+request.blreset+",version="+request.version+",ip1="+getIP(request.ip1)+",ip2="+getIP(request.ip2)+",ip3="+getIP(request.ip3));
	    }
	    AuAgentServer.GetLog().info("GAuthClient::connect to au success! ");
	}
	// Runs whatever issupport_cert is, so a connection greeted with a CertRequest also uses up the
	// reset flag.
	if (blreset==1) {
	    blreset = 0;
	}
    }

    /* 断开连接 */
    protected void OnDelSession (Session session)        
    {
    	synchronized (locker_state) { 
	    // OnAbortSession makes the same state changes; only the log line differs.
	    conn_state = false;
            s = null;
            bl_keepalive = false;
            if(bl_zoneid_valid)
                Reconnect ();
	}
	AuAgentServer.GetLog().info("=========GAuthClient::disconnect from au! ");
    }
    
    /* 连接失败 */
    protected void OnAbortSession (Session session)      
    {
	synchronized (locker_state) { 
	    conn_state = false;
            s = null;
            bl_keepalive = false;
            if(bl_zoneid_valid)
                Reconnect ();
        }
	AuAgentServer.GetLog().info("=========GAuthClient::connect to au failed! ");
    }
    
    protected State GetInitState ()
    {
	return State.Get ("GAuthClient");
    }

    protected String Identification ()
    { 
	return "GAuthClient";
    }

    public static GAuthClient GetInstance ()
    {
        return instance;
    }

    public boolean Send (Protocol p)
    {
        // With no session, nothing is sent and false is returned; callers such as
        // InstantAddCashReq treat false as a failed send.
        if(null == s)
            return false;
        else
        {
            if(bl_keepalive || p.getType()==545 || p.getType()==547 || p.getType()==527)
                return Send(s, p);
            else
                return false;
        }
    }
    
    // 主动关闭与au的连接
    public void ActiveCloseAuSession() {
	    Close(s);
    }
  
    /**
     * Collects every address of every network interface in enumeration order, without filtering,
     * so an IPv6 address is also packed from its first four bytes. If an exception occurs, the
     * entries gathered so far are still returned.
     */
    private int[] getLocalIPList()  
    { 
	    Enumeration<NetworkInterface> allNetInterfaces = null; 
	    InetAddress ip = null;
	    ArrayList<Integer> iplist=new ArrayList<Integer>(); // new 一个动态列表来保存本机的ip列表 
	    try
            {
		    allNetInterfaces = NetworkInterface.getNetworkInterfaces();
		    while(allNetInterfaces.hasMoreElements())
		    {
			    NetworkInterface netInterface = allNetInterfaces.nextElement(); 
			    Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
			    while(addresses.hasMoreElements())
			    {
				    ip = addresses.nextElement();
				    iplist.add(getIntIP(ip.getAddress()));
			    }
		    }
	    }catch(Exception e){
		    AuAgentServer.GetLog().info("getLocalIPList Exception:"+e.getStackTrace());

	    }

	    int list[] = new int[iplist.size()]; // 转换到list 里面 
	    for(int i = 0; i < iplist.size(); i++) 
		    list[i] = iplist.get(i); 
	    return list;
    }

    private int getIntIP(byte[] b)  
    { 
        int n1,n2,n3,n4; 
        // The & 0xff masks stop sign extension for byte values above 127.
        n1 = b[0] & 0xff; 
        n2 = b[1] & 0xff; 
        n3 = b[2] & 0xff; 
        n4 = b[3] & 0xff; 
        return n1 | (n2 << 8) | (n3 << 16) | (n4 << 24); 
    }

   public static int bswap( int value )
   {
       // Reverses the byte order of value: 0x0A01A8C0 becomes 0xC0A8010A.
       return ( ( value & 0xFF ) << 24 ) | ( ( ( value >> 8 ) & 0xFF  ) << 16 ) | ( ( ( value >> 16 ) & 0xFF  ) << 8 ) | ( ( value >> 24 ) & 0xFF );
   }


    public static String getIP(int ip)
    {
        try {
	        ip=GAuthClient.bswap(ip);
	        return "" + ((ip >> 24) & 0xff)+"."+((ip >> 16) & 0xff)+"."+((ip >> 8) & 0xff)+"."+((ip >> 0) & 0xff);
        } catch (Exception e) {
                AuAgentServer.GetLog().info("getIP Exception:"+e.getStackTrace());
                return "";
        }
    }
}
