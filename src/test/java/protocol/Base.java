/*
 * Shared fixture for the agent tests. start listens as au and gamedbd, runs Auagent.main on a
 * daemon thread, and keeps both peers and the first AnnounceZoneid3 in static fields. P queues
 * what a peer receives, so tests take messages in order with next or check for silence with none.
 * Log messages are collected into log through a root-logger appender, and helpers build the
 * messages each side would send.
 */
package protocol;

import static org.junit.Assert.*;

import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.Common.Octets;
import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.Rpc;
import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Before;
import org.junit.BeforeClass;
import peer.Peer;

/** Starts Auagent once per JVM on test.conf; the tests play au, gamedbd and links over sockets. */
public abstract class Base
{
	static final String CONF = "src/test/resources/test.conf", CASH = "target/test-cash.log";
	/**
	 * LINK is the port the tests connect to. AU and DB are ports they listen on, and IP is the
	 * login address of every request.
	 */
	static final int LINK = 29400, AU = 29401, DB = 29402, IP = 0x0A01A8C0;
	static final String MATRIX; // a card of 80 cells
	static final List<String> log = new CopyOnWriteArrayList<String>();
	static P au, db;
	static AnnounceZoneid3 first;

	/**
	 * Cell i holds the two digits of (i*37+11)%100: i=0 gives "11", i=1 gives "48", i=2 gives
	 * "85".
	 */
	static
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 80; i++)
			b.append(String.format("%02d", (i * 37 + 11) % 100));
		MATRIX = b.toString();
	}

	/** A peer whose messages a reader thread queues, with the xid of each RPC. */
	static class P
	{
		final Peer peer;
		final BlockingQueue<Protocol> q = new LinkedBlockingQueue<Protocol>();
		final Map<Protocol, Integer> xids = new ConcurrentHashMap<Protocol, Integer>();
		int id; // a link's id in the agent

		P(Peer peer)
		{
			this.peer = peer;
			Thread t = new Thread(() -> {
				try
				{
					// The loop body runs before the update, so each message's xid is stored before
					// it appears in q and reply always finds it.
					for (Protocol m; (m = peer.Receive()) != null; q.add(m))
						xids.put(m, peer.xid);
				}
				catch (IOException e)
				{
				}
			});
			t.setDaemon(true);
			t.start();
		}

		<T> T next(Class<T> c) throws Exception
		{
			// Waits up to 6 s. On a type mismatch the failure shows the message that did arrive.
			Protocol m = q.poll(6, TimeUnit.SECONDS);
			assertNotNull("no " + c.getSimpleName(), m);
			assertEquals(Peer.Show(m), c, m.getClass());
			return c.cast(m);
		}

		void none() throws Exception
		{
			// Passes only if nothing arrives within 700 ms.
			Protocol m = q.poll(700, TimeUnit.MILLISECONDS);
			assertNull(Peer.Show(m), m);
		}

		void send(Protocol m) throws IOException
		{
			peer.Send(m);
		}

		void reply(Rpc r) throws IOException
		{
			// Sends the stored xid with its top bit cleared, then the result, under the RPC's
			// type.
			peer.Send(r.getType(), new OctetsStream().marshal(xids.get(r) & 0x7fffffff).marshal(r.result));
		}

		void close() throws Exception
		{
			// Peer's in stream is private, so it is reached by reflection. reconnect relies on
			// this to make the agent lose au.
			Field f = Peer.class.getDeclaredField("in");
			f.setAccessible(true);
			((Closeable) f.get(peer)).close();
		}
	}

	static FutureTask<Peer> accept(int port)
	{
		// Accept blocks until the agent connects, so it runs on a daemon thread behind a future.
		FutureTask<Peer> f = new FutureTask<Peer>(() -> new Peer(CONF).Accept(port));
		Thread t = new Thread(f);
		t.setDaemon(true);
		t.start();
		return f;
	}

	@BeforeClass
	public static synchronized void start() throws Exception
	{
		// Later test classes find au set and reuse the running agent.
		if (au != null)
			return;
		// The cash file is written before the agent starts, and cashBackup expects these lines
		// back.
		Files.write(Paths.get(CASH), "11 100\n12 250\n".getBytes());
		AuAgentServer.GetLog();
		Logger.getRootLogger().addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent e) { log.add(e.getRenderedMessage()); }
			public void close() {}
			public boolean requiresLayout() { return false; }
		});
		FutureTask<Peer> a = accept(AU), d = accept(DB);
		// Gives both listeners time to bind before the agent tries to connect.
		Thread.sleep(300);
		Thread t = new Thread(() -> {
			try
			{
				// Auagent sits in the unnamed package, which a named package cannot import, so
				// main is found and called by reflection.
				Class.forName("Auagent").getMethod("main", String[].class).invoke(null, (Object) new String[] { CONF });
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});
		t.setDaemon(true);
		t.start();
		au = new P(a.get(15, TimeUnit.SECONDS));
		db = new P(d.get(15, TimeUnit.SECONDS));
		first = au.next(AnnounceZoneid3.class);
	}

	@Before
	public void clear()
	{
		// Only au's queue is cleared, dropping RPCs that earlier tests left unanswered.
		au.q.clear();
	}

	static Octets o(String s)
	{
		return new Octets(s.getBytes(StandardCharsets.UTF_8));
	}

	static String s(Octets o)
	{
		return o.getString();
	}

	static <T> T mk(Class<T> c)
	{
		return c.cast(Protocol.Create(c.getSimpleName()));
	}

	static void until(BooleanSupplier c) throws InterruptedException
	{
		// Polls every 50 ms and fails after 100 tries, about 5 s.
		for (int i = 0; !c.getAsBoolean(); i++)
		{
			assertTrue("timed out", i < 100);
			Thread.sleep(50);
		}
	}

	/** The value of a field, private ones too. */
	static Object f(Object o, String name) throws Exception
	{
		Field x = o.getClass().getDeclaredField(name);
		x.setAccessible(true);
		return x.get(o);
	}

	/** A new link, past its AgentAnnounceZoneid and DiscountAnnounce. */
	static P link() throws Exception
	{
		// count is read before connecting because that value becomes the new link's id.
		int id = AuAgentServer.count.get();
		P l = new P(new Peer(CONF).Connect(LINK));
		l.next(AgentAnnounceZoneid.class);
		l.next(DiscountAnnounce.class);
		until(() -> AuAgentServer.getSessionByID(id) != null);
		l.id = id;
		return l;
	}

	/** The link asks to log in; the challenge is "c" + sid. */
	static void ask(P l, int sid, String acc, Octets response, int token) throws IOException
	{
		AgentMatrixPasswd m = mk(AgentMatrixPasswd.class);
		m.localsid = sid;
		m.account = o(acc);
		m.challenge = o("c" + sid);
		m.response = response;
		m.loginip = IP;
		m.reserved1 = token;
		l.send(m);
	}

	/** A password login of acc with pw (au knows "pw"): the RPC au gets. */
	static <T> T pw(P l, int sid, String acc, String pw, Class<T> c) throws Exception
	{
		// For sid 1, account j4 and pw "pw", the key is MD5("j4pw") and the message is "c1".
		ask(l, sid, acc, Peer.HMAC(Peer.MD5(acc + pw), o("c" + sid)), 0);
		return au.next(c);
	}

	/** au answers MatrixPasswd with retcode 0 and the hash of "pw". */
	static void ok(MatrixPasswd r, int uid, int alg, String matrix) throws IOException
	{
		MatrixPasswdRes s = (MatrixPasswdRes) r.result;
		s.userid = uid;
		s.algorithm = alg;
		// The stored hash is always that of "pw", whatever password the link used.
		s.response = Peer.MD5(s(((MatrixPasswdArg) r.argument).account) + "pw");
		s.matrix = o(matrix);
		au.reply(r);
	}

	static MatrixPasswd2Res res2(MatrixPasswd2 r, int uid, int alg)
	{
		MatrixPasswd2Res s = (MatrixPasswd2Res) r.result;
		s.userid = uid;
		s.algorithm = alg;
		s.response = Peer.MD5(s(((MatrixPasswd2Arg) r.argument).account) + "pw");
		return s;
	}

	static AgentMatrixPasswd_Re login(P l, int sid, String acc, int uid, int alg) throws Exception
	{
		ok(pw(l, sid, acc, "pw", MatrixPasswd.class), uid, alg, "");
		AgentMatrixPasswd_Re re = l.next(AgentMatrixPasswd_Re.class);
		assertEquals(sid, re.localsid);
		assertEquals(0, re.retcode);
		assertEquals(uid, re.userid);
		return re;
	}

	static void enter(P l, int sid, int uid) throws IOException
	{
		AgentUserLogin a = mk(AgentUserLogin.class);
		a.localsid = sid;
		a.userid = uid;
		a.loginip = IP;
		l.send(a);
	}

	/** uid logs in and enters the game through l. */
	static void online(P l, int sid, int uid) throws Exception
	{
		login(l, sid, "u" + uid, uid, 0);
		enter(l, sid, uid);
		// The UserLogin is returned unchanged, so its retcode is 0.
		au.reply(au.next(UserLogin.class));
		err(l, sid, 0);
	}

	static void err(P l, int sid, int code) throws Exception
	{
		ErrorInfo e = l.next(ErrorInfo.class);
		assertEquals(sid, e.localsid);
		assertEquals(code, e.errcode);
	}

	static void respond(P l, int sid, int n) throws IOException
	{
		AgentMatrixResponse r = mk(AgentMatrixResponse.class);
		r.localsid = sid;
		r.response = n;
		l.send(r);
	}

	/** The answer to a card challenge. */
	static int card(int nonce)
	{
		int v = 0;
		for (int i = 0; i < 3; i++)
		{
			// Takes the nonce's three low bytes, lowest first, and each picks a cell of MATRIX.
			// Nonce 0x00020100 picks cells 0, 1 and 2, giving 11, 48, 85, which combine to 114885.
			int c = nonce >> 8 * i & 0xff;
			v = v * 100 + Integer.parseInt(MATRIX.substring(2 * c, 2 * c + 2));
		}
		return v;
	}

	/** A third-party login: the JoinMatrixPasswdReq au gets. */
	static JoinMatrixPasswdReq tp(P l, int sid, String acc) throws Exception
	{
		ask(l, sid, acc, o("t" + sid), 0);
		return au.next(JoinMatrixPasswdReq.class);
	}

	static void rep(JoinMatrixPasswdReq q, int retcode, int uid, GRoleForbid... forbids) throws IOException
	{
		JoinMatrixPasswdRep r = mk(JoinMatrixPasswdRep.class);
		r.retcode = retcode;
		// Echoes the request's account, token, challenge, checktype and both sids, so the agent
		// can match the answer to its request.
		r.account = q.account;
		r.token = q.token;
		r.challenge = q.challenge;
		r.checktype = q.checktype;
		r.userid = uid;
		r.clientsid = q.clientsid;
		r.linksid = q.linksid;
		for (GRoleForbid x : forbids)
			r.forbid.add(x);
		au.send(r);
	}

	static GRoleForbid forbid(int type, int time, String reason)
	{
		GRoleForbid f = new GRoleForbid();
		f.type = (byte) type;
		f.time = time;
		// createtime is now, so UserForbid's sweep keeps the forbid for time seconds.
		f.createtime = (int) (System.currentTimeMillis() / 1000);
		f.reason = o(reason);
		return f;
	}

	static DiscountAnnounce discount(int id)
	{
		DiscountAnnounce d = mk(DiscountAnnounce.class);
		MerchantDiscount m = new MerchantDiscount();
		m.id = id;
		m.name = new Octets("shop".getBytes(StandardCharsets.UTF_16LE));
		DiscountGrade g = new DiscountGrade();
		g.amount_begin = 100;
		g.discount = 95;
		m.discount.add(g);
		d.discount.add(m);
		return d;
	}

	/** A USB key's number for a period: six digits from HMAC-MD5(seed, period). */
	static Octets usbnum(Octets seed, int period)
	{
		// Each of the first six digest bytes, read unsigned, becomes its value mod 10: 0xF3, which
		// is 243, gives '3'.
		byte[] d = Peer.HMAC(seed, new OctetsStream().marshal(period)).getBytes(), n = new byte[6];
		for (int i = 0; i < 6; i++)
			n[i] = (byte) ('0' + (d[i] & 0xff) % 10);
		return new Octets(n);
	}

	/** The client's USB-key answer: HMAC(HMAC(pin, account + number), challenge). */
	static Octets usbkey(String acc, Octets pin, Octets num, Octets challenge)
	{
		return Peer.HMAC(Peer.HMAC(pin, o(acc + s(num))), challenge);
	}

	/** A phone token's code for a period, as PhoneTokenChecker computes it. */
	static int token(Octets seed, int period) throws Exception
	{
		// GetElecNumber is private, so it is called by reflection on a checker built from the seed
		// and period, with 0 for the other two arguments.
		Method m = PhoneTokenChecker.class.getDeclaredMethod("GetElecNumber");
		m.setAccessible(true);
		return (Integer) m.invoke(new PhoneTokenChecker(0, 0, seed, period));
	}
}
