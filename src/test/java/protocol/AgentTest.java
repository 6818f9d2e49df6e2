/*
 * End-to-end checks on the single agent that Base starts: each test talks to it over sockets as a
 * link, as au through Base.au, or as gamedbd through Base.db. It sends one kind of message and
 * asserts what comes out the other side and what appears in the agent's static state. All tests
 * share that running agent, so each uses its own block of user ids, and the two that flip a
 * GAuthClient flag reset it in finally.
 */
package protocol;

import static org.junit.Assert.*;

import com.goldhuman.Common.Octets;
import com.goldhuman.IO.Protocol.Rpc;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import peer.Peer;

/** One test for each thing the agent does, through the running agent. */
public class AgentTest extends Base
{
	@Test
	public void startsOnConf() throws Exception
	{
		// Each value comes from test.conf. f reads the private limiter fields by reflection.
		assertEquals(7, AuAgentServer.GetInstance().zoneid);
		assertEquals(3, AuAgentServer.GetInstance().aid);
		assertEquals(1000, AuAgentServer.overload);
		assertEquals(1, (int) AuAgentServer.thirdpartymap.get("partner"));
		assertEquals(2, (int) AuAgentServer.thirdpartymap.get("other"));
		assertEquals(2000, JoinMatrixPasswdReq.time_policy);
		assertEquals(0, GAuthClient.GetInstance().issupport_cert);
		assertEquals(2, f(AuAgentServer.loginlimit, "high"));
		assertEquals(1, f(AuAgentServer.phonetokenlimit, "high"));
		assertEquals(50, f(GAuthClient.timeoutlimit, "high"));
		assertEquals(CASH, CashBackup.cashfile);
		assertTrue(log.contains("Auagent setup success!"));
		assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(x -> x.getName().equals("auagent-timer"))); // CashBackup, UserForbid
		// This config has an aid but no zoneid. It runs in a separate JVM so that the agent's exit
		// cannot end this one, and its output is discarded so a full pipe cannot block it.
		Path conf = Paths.get("target/nozone.conf");
		Files.write(conf, "[AuAgentServer]\naid = 3\n".getBytes());
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "Auagent", conf.toString()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		assertEquals(255, p.exitValue());
	}

	@Test
	public void linkJoins() throws Exception
	{
		// The discount is announced first and awaited in mds, so the new link's DiscountAnnounce
		// is known in advance.
		DiscountAnnounce d = discount(2);
		au.send(d);
		until(() -> !AuAgentServer.mds.isEmpty() && AuAgentServer.mds.get(0).id == 2);
		// A new link gets count's current value as its id, and count then grows by one.
		int id = AuAgentServer.count.get();
		P l = new P(new Peer(CONF).Connect(LINK));
		AgentAnnounceZoneid z = l.next(AgentAnnounceZoneid.class);
		assertEquals(7, z.zoneid);
		assertEquals(3, z.aid);
		assertEquals(Peer.Show(d), Peer.Show(l.next(DiscountAnnounce.class)));
		// The session is registered asynchronously after the announcements, hence the wait.
		until(() -> AuAgentServer.getSessionByID(id) != null);
		assertEquals(id, AuAgentServer.getIDBySession(AuAgentServer.getSessionByID(id)));
		assertEquals(id + 1, AuAgentServer.count.get());
	}

	/** Drops au and listens again after away ms; the agent must come back after secs. */
	static <T> T reconnect(Class<T> c, long away, int secs) throws Exception
	{
		// t spans from dropping au to the agent connecting again, and must lie within 1.5 s of
		// secs. For secs 12 that means anything from 10.5 to 13.5 s passes. au is reassigned, so
		// later tests use the new peer.
		au.close();
		long t = System.currentTimeMillis();
		Thread.sleep(away);
		au = new P(accept(AU).get(20, TimeUnit.SECONDS));
		t = System.currentTimeMillis() - t;
		assertTrue(t + " ms", Math.abs(t - secs * 1000) < 1500);
		return au.next(c);
	}

	@Test
	public void zoneAnnounce() throws Exception
	{
		// first is the announce au got when the agent first started. After a reconnect, blreset is
		// 0 instead.
		assertEquals(7, first.zoneid);
		assertEquals(3, first.aid);
		assertEquals(1, first.blreset);
		assertEquals(1, first.version);
		GAuthClient g = GAuthClient.GetInstance();
		// With cert support on, the agent's first message after reconnecting is a CertRequest
		// instead of AnnounceZoneid3. finally turns it off again for the second reconnect and for
		// later tests.
		g.issupport_cert = 1;
		try
		{
			reconnect(CertRequest.class, 5000, 12); // away at the first retry (4 s), back at the second (8 s later)
		}
		finally
		{
			g.issupport_cert = 0;
		}
		// With away set to 0, the agent is expected back after a single retry interval.
		AnnounceZoneid3 z = reconnect(AnnounceZoneid3.class, 0, 4);
		assertEquals(7, z.zoneid);
		assertEquals(3, z.aid);
		assertEquals(0, z.blreset);
		assertTrue(g.bl_keepalive);
	}

	@Test
	public void passwordLogin() throws Exception
	{
		P l = link();
		MatrixPasswd r = pw(l, 1, "j4", "pw", MatrixPasswd.class);
		MatrixPasswdArg a = (MatrixPasswdArg) r.argument;
		assertEquals("j4", s(a.account));
		assertEquals("c1", s(a.challenge));
		assertEquals(IP, a.loginip);
		// ok answers with MD5("j4pw"), and the link receives that same hash as response.
		ok(r, 4001, 0, "");
		AgentMatrixPasswd_Re re = l.next(AgentMatrixPasswd_Re.class);
		assertEquals(1, re.localsid);
		assertEquals(0, re.retcode);
		assertEquals(4001, re.userid);
		assertEquals("j4", s(re.account));
		assertEquals(Peer.MD5("j4pw"), re.response);
		// A retcode set by hand shows that au's error reaches the link as an ErrorInfo for that
		// sid.
		r = pw(l, 2, "j4x", "pw", MatrixPasswd.class);
		((MatrixPasswdRes) r.result).retcode = 2;
		au.reply(r);
		err(l, 2, 2);
	}

	@Test
	public void cacheLogin() throws Exception
	{
		P l = link();
		// The first login goes through au. The second gets userid 5001 and the same hash although
		// au never replies, so the agent answers from what the first login left.
		login(l, 1, "j5", 5001, 0);
		pw(l, 2, "j5", "pw", MatrixPasswd.class); // au stays silent
		AgentMatrixPasswd_Re re = l.next(AgentMatrixPasswd_Re.class);
		assertEquals(2, re.localsid);
		assertEquals(0, re.retcode);
		assertEquals(5001, re.userid);
		assertEquals(Peer.MD5("j5pw"), re.response);
	}

	@Test
	public void tokenLogin() throws Exception
	{
		P l = link();
		// A last argument of 1 goes into reserved1 and makes the agent ask au with MatrixToken
		// instead of MatrixPasswd.
		ask(l, 1, "j6", o("123456"), 1);
		MatrixToken t = au.next(MatrixToken.class);
		MatrixTokenArg a = (MatrixTokenArg) t.argument;
		assertEquals("j6", s(a.account));
		assertEquals("123456", s(a.token));
		assertEquals("c1", s(a.challenge));
		assertEquals(IP, a.loginip);
		((MatrixTokenRes) t.result).userid = 6001;
		au.reply(t);
		AgentMatrixPasswd_Re re = l.next(AgentMatrixPasswd_Re.class);
		assertEquals(0, re.retcode);
		assertEquals(6001, re.userid);
		assertEquals("j6", s(re.account));
		assertEquals("123456", s(re.response));
		ask(l, 2, "j6", o("111111"), 1);
		t = au.next(MatrixToken.class);
		((MatrixTokenRes) t.result).retcode = 5;
		au.reply(t);
		err(l, 2, 5);
		ask(l, 3, "j6", o("222222"), 1);
		// Unlike a password login, an unanswered token login gets an error answer, retcode 8.
		au.next(MatrixToken.class); // no answer
		re = l.next(AgentMatrixPasswd_Re.class);
		assertEquals(3, re.localsid);
		assertEquals(8, re.retcode);
	}

	@Test
	public void thirdParty() throws Exception
	{
		P l = link();
		// The account's @partner suffix maps to 1 in test.conf (startsOnConf checks this), so it
		// goes to au as a JoinMatrixPasswdReq with checktype 1.
		JoinMatrixPasswdReq q = tp(l, 3, "j7@partner");
		assertEquals(1, q.checktype);
		assertEquals(3, q.clientsid);
		assertEquals(l.id, q.linksid);
		assertEquals("t3", s(q.token));
		assertEquals("c3", s(q.challenge));
		assertEquals(IP, q.loginip);
		rep(q, 0, 7001);
		AgentMatrixPasswd_Re re = l.next(AgentMatrixPasswd_Re.class);
		assertEquals(3, re.localsid);
		assertEquals(0, re.retcode);
		assertEquals(7001, re.userid);
		assertEquals("j7@partner", s(re.account));
		assertEquals("t3", s(re.response));
	}

	@Test
	public void matrixCard() throws Exception
	{
		P l = link();
		// With this algorithm and a card, the agent challenges the link instead of answering it.
		// card computes the right reply from MATRIX.
		ok(pw(l, 1, "j8", "pw", MatrixPasswd.class), 8001, 0x10000, MATRIX);
		AgentMatrixChallenge c = l.next(AgentMatrixChallenge.class);
		assertEquals(1, c.localsid);
		assertEquals(0x10000, c.algorithm);
		respond(l, 1, card(c.nonce));
		AgentMatrixPasswd_Re re = l.next(AgentMatrixPasswd_Re.class);
		assertEquals(0, re.retcode);
		assertEquals(8001, re.userid);
		// A different algorithm with a 16-character matrix also ends in a challenge.
		ok(pw(l, 2, "j8h", "pw", MatrixPasswd.class), 8002, 0x20000, "0123456789abcdef");
		c = l.next(AgentMatrixChallenge.class);
		assertEquals(2, c.localsid);
		assertEquals(0x20000, c.algorithm);
		respond(l, 9, 1); // a client the link does not hold
		// The agent answers the unknown sid with ErrorInfo code 8.
		err(l, 9, 8);
	}

	@Test
	public void enterGame() throws Exception
	{
		P l = link();
		login(l, 1, "j9", 9001, 0);
		// After the login, AgentUserLogin makes the agent send UserLogin to au with logintype 1.
		enter(l, 1, 9001);
		UserLogin u = au.next(UserLogin.class);
		UserLoginArg a = (UserLoginArg) u.argument;
		assertEquals(9001, a.userid);
		assertEquals(1, a.localsid);
		assertEquals(1, a.logintype);
		assertEquals(IP, a.loginip);
		// The reply is returned unchanged, so retcode 0 leads to LoginSuccess: ErrorInfo 0 and a
		// user-map entry holding the link's sid.
		au.reply(u);
		err(l, 1, 0);
		assertEquals(1, AuAgentServer.GetUsermap().get(9001).localsid);
		login(l, 2, "j9b", 9002, 0);
		enter(l, 2, 9002);
		au.next(UserLogin.class); // au stays silent: TryLogin
		// Once the RPC times out, OnTimeout calls TryLogin, which sends ErrorInfo 0 and stores the
		// login address.
		err(l, 2, 0);
		assertEquals(IP, AuAgentServer.GetUsermap().get(9002).loginip);
	}

	@Test
	public void cardTopUp() throws Exception
	{
		P l = link();
		// The user must be online first. The top-up request carries no address, yet au's
		// InstantAddCash has IP, the address recorded when the user went online.
		online(l, 1, 10001);
		InstantAddCashReq r = mk(InstantAddCashReq.class);
		r.sid = 5;
		r.userid = 10001;
		r.cardnum = o("card1");
		r.cardpasswd = o("secret");
		l.send(r);
		InstantAddCash c = au.next(InstantAddCash.class);
		InstantAddCashArg a = (InstantAddCashArg) c.argument;
		assertEquals(10001, a.userid);
		assertEquals(IP, a.loginip);
		assertEquals("card1", s(a.cardnum));
		assertEquals("secret", s(a.cardpasswd));
		((InstantAddCashRes) c.result).retcode = 4;
		au.reply(c);
		InstantAddCashRep p = l.next(InstantAddCashRep.class);
		assertEquals(5, p.sid);
		assertEquals(4, p.retcode);
		l.send(r);
		au.next(InstantAddCash.class); // no answer
		// When au stays silent, the link gets retcode 8.
		assertEquals(8, l.next(InstantAddCashRep.class).retcode);
	}

	@Test
	public void game2AU() throws Exception
	{
		Game2AU g = mk(Game2AU.class);
		g.userid = 11001;
		g.qtype = 6;
		g.info = o("info");
		g.reserved = 9;
		// The message passes from the link to au field for field.
		link().send(g);
		assertEquals(Peer.Show(g), Peer.Show(au.next(Game2AU.class)));
	}

	@Test
	public void au2Game() throws Exception
	{
		P l = link();
		// The user must be online so the agent knows which link to forward to.
		online(l, 1, 12001);
		AU2Game g = mk(AU2Game.class);
		g.userid = 12001;
		g.qtype = 2;
		g.info = o("hello");
		g.retcode = 3;
		g.reserved = 4;
		au.send(g);
		assertEquals(Peer.Show(g), Peer.Show(l.next(AU2Game.class)));
	}

	@Test
	public void onlineCheck() throws Exception
	{
		online(link(), 1, 13001);
		SG_IsOnline q = mk(SG_IsOnline.class);
		// Three queries: the online user with IP in reversed byte order, the same user with IP as
		// it is, and an unknown user. Only the first counts as online, so the agent compares
		// clientip with the stored loginip in reversed byte order.
		int[][] in = { { 13001, Integer.reverseBytes(IP) }, { 13001, IP }, { 13999, 0 } };
		for (int[] x : in)
		{
			ISOnLineBean b = new ISOnLineBean();
			b.userid = x[0];
			b.clientip = x[1];
			q.beanList.add(b);
		}
		au.send(q);
		Rpc.Data.DataVector v = au.next(SG_IsOnline_Re.class).beanList;
		assertEquals(3, v.size());
		for (int i = 0; i < 3; i++)
		{
			ISOnLineResultBean b = (ISOnLineResultBean) v.get(i);
			assertEquals(in[i][0], b.userid);
			assertEquals(7, b.zoneid);
			assertEquals(i == 0 ? 1 : 0, b.isOnline);
		}
	}

	static PassportGetRoleList roles(int xid, int uid)
	{
		PassportGetRoleList p = mk(PassportGetRoleList.class);
		// au's xid has its top bit set.
		p.xid = 0x80000000 | xid;
		p.GetArg().userid = uid;
		return p;
	}

	@Test
	public void roleList() throws Exception
	{
		au.send(roles(77, 14001));
		PassportGetRoleListReq q = db.next(PassportGetRoleListReq.class);
		// The agent passes the xid to gamedbd unchanged, while the answer au gets carries plain
		// 77.
		assertEquals(0x80000000 | 77, q.xid);
		assertEquals(14001, q.userid);
		PassportGetRoleListRep p = mk(PassportGetRoleListRep.class);
		p.xid = q.xid;
		RoleSimpleInfo r = new RoleSimpleInfo();
		r.roleid = 5;
		r.rolename = o("hero");
		r.level = 30;
		p.rolelist.add(r);
		db.send(p);
		PassportGetRoleList a = au.next(PassportGetRoleList.class);
		assertEquals(77, a.xid);
		assertEquals(0, a.GetRes().retcode);
		assertEquals(1, a.GetRes().rolelist.size());
		assertEquals(Peer.Show(r), Peer.Show(a.GetRes().rolelist.get(0)));
		// Once gamedbd has gone, the agent answers au itself with retcode 21.
		db.close(); // gamedbd goes away
		until(() -> GameDBClient.GetInstance().s == null);
		au.send(roles(78, 14001));
		a = au.next(PassportGetRoleList.class);
		assertEquals(78, a.xid);
		assertEquals(21, a.GetRes().retcode);
	}

	@Test
	public void discounts() throws Exception
	{
		P l1 = link(), l2 = link();
		DiscountAnnounce d = discount(15);
		au.send(d);
		assertEquals(Peer.Show(d), Peer.Show(l1.next(DiscountAnnounce.class)));
		assertEquals(Peer.Show(d), Peer.Show(l2.next(DiscountAnnounce.class)));
		// After the announce, mds holds just this one discount.
		assertEquals(1, AuAgentServer.mds.size());
		assertEquals(15, AuAgentServer.mds.get(0).id);
	}

	@Test
	public void forbids() throws Exception
	{
		P l1 = link(), l2 = link();
		// Two forbids come back with the third-party login. Type 100 goes only to l1, as
		// AgentAnnounceForbidInfo, and type 101 goes to every link, as GMShutup.
		rep(tp(l1, 1, "j16@partner"), 0, 16001, forbid(100, 600, "cheat"), forbid(101, 300, "spam"));
		AgentAnnounceForbidInfo f = l1.next(AgentAnnounceForbidInfo.class);
		assertEquals(1, f.localsid);
		assertEquals(16001, f.userid);
		assertEquals(100, f.forbid.type);
		assertEquals(600, f.forbid.time);
		for (P l : new P[] { l1, l2 })
		{
			GMShutup g = l.next(GMShutup.class);
			assertEquals(16001, g.dstuserid);
			assertEquals(300, g.forbid_time);
			assertEquals("spam", s(g.reason));
		}
		l1.none(); // no login result
		// The forbid is kept in UserForbid's map, and it later stops entry into the game without
		// any UserLogin reaching au.
		assertEquals(100, UserForbid.getForbidmap().get(16001).type);
		login(l1, 2, "j16", 16001, 0);
		enter(l1, 2, 16001); // the kept forbid stops it
		f = l1.next(AgentAnnounceForbidInfo.class);
		assertEquals(2, f.localsid);
		assertEquals(16001, f.userid);
		au.none();
	}

	@Test
	public void cashBackup() throws Exception
	{
		// The file is deleted first, so the lines that run writes must come from the agent,
		// matching the two that Base.start wrote before the agent started. A set comparison
		// ignores their order.
		Files.deleteIfExists(Paths.get(CASH));
		new CashBackup().run();
		assertEquals(new HashSet<String>(Arrays.asList("11 100", "12 250")), new HashSet<String>(Files.readAllLines(Paths.get(CASH))));
	}

	@Test
	public void abroadOff() throws Exception
	{
		// With isabroad at 0, password logins go to au as MatrixPasswd2.
		GAuthClient.GetInstance().isabroad = 0;
		try
		{
			P l = link();
			Octets seed = o("usb-seed"), pin = o("1234"), num = usbnum(seed, 1000);
			ask(l, 1, "j18", usbkey("j18", pin, num, o("c1")), 0);
			MatrixPasswd2 r = au.next(MatrixPasswd2.class);
			assertEquals("j18", s(((MatrixPasswd2Arg) r.argument).account));
			// The response's seed, pin and currenttime let the agent check num. The link is then
			// answered with HMAC(pin, account + number), the inner part of the client's usbkey
			// answer.
			MatrixPasswd2Res s = res2(r, 18001, 0x50000);
			s.seed = seed;
			s.pin = pin;
			s.currenttime = 32 * 1000 + 1;
			au.reply(r);
			AgentMatrixPasswd_Re re = l.next(AgentMatrixPasswd_Re.class);
			assertEquals(0, re.retcode);
			assertEquals(18001, re.userid);
			assertEquals(Peer.HMAC(pin, o("j18" + s(num))), re.response);
			enter(l, 1, 18001);
			UserLogin2 u = au.next(UserLogin2.class);
			assertEquals(18001, ((UserLogin2Arg) u.argument).userid);
			// The electronic number used at login travels on into UserLogin2.
			assertEquals(num, ((UserLogin2Arg) u.argument).elecnum);
			au.reply(u);
			err(l, 1, 0);
			assertEquals(1, AuAgentServer.GetUsermap().get(18001).localsid);
			int sid = 2;
			// Each of these algorithms with a card yields a challenge under MatrixPasswd2 as well.
			for (int alg : new int[] { 0x10000, 0x20000, 0x60000 })
			{
				r = pw(l, sid, "j18", "pw", MatrixPasswd2.class);
				s = res2(r, 18001, alg);
				s.matrix = o(MATRIX);
				s.seed = o("0123456789abcdef");
				au.reply(r);
				AgentMatrixChallenge c = l.next(AgentMatrixChallenge.class);
				assertEquals(sid++, c.localsid);
				assertEquals(alg, c.algorithm);
			}
		}
		finally
		{
			GAuthClient.GetInstance().isabroad = 1;
		}
	}
}
