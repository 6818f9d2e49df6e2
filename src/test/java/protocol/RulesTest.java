/*
 * Exercises the agent's login, forbid and relay rules by driving a client link from link() and
 * watching what reaches the au peer, with helpers from Base such as pw, ask, tp, rep and err.
 * Other tests call rule classes directly (SpeedLimit, CardChecker, PhoneTokenChecker,
 * GetCheckType, UserForbid) or round-trip protocols through OctetsStream. Tests that change shared
 * static state, AuAgentServer.overload or GAuthClient's isabroad, restore it in a finally so that
 * later tests see the usual value. One test starts a second agent in its own JVM, on ports moved
 * up by 100.
 */
package protocol;

import static org.junit.Assert.*;

import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.Common.Octets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import peer.Peer;

/** The rules and error paths that the agent's work rests on. */
public class RulesTest extends Base
{
	@Test
	public void speedLimitWindowAndCounts() throws Exception
	{
		SpeedLimit<String> s = new SpeedLimit<String>();
		// Under this config each key is let through twice: the third ask and add both fail, while
		// key "b" has its own count.
		s.config(1, 2);
		assertTrue(s.ask("a"));
		assertTrue(s.add("a"));
		assertTrue(s.ask("a"));
		assertTrue(s.add("a"));
		assertFalse(s.ask("a"));
		assertFalse(s.add("a"));
		assertTrue(s.ask("b"));
		// Just over a second, so the first window has passed and "a" is admitted again.
		Thread.sleep(1100);
		assertTrue(s.ask("a"));
		assertTrue(s.add("a"));
	}

	@Test
	public void loginLimitGives3Then27() throws Exception
	{
		P l = link();
		// Two bad passwords on r2 each end in error 3; the third attempt gets 27 and never reaches
		// au, as au.none() checks.
		for (int sid = 1; sid <= 2; sid++)
		{
			ok(pw(l, sid, "r2", "bad", MatrixPasswd.class), 20001, 0, "");
			err(l, sid, 3);
		}
		ask(l, 3, "r2", o("x"), 0);
		err(l, 3, 27);
		au.none();
	}

	@Test
	public void overloadRefusesAllButGM() throws Exception
	{
		P l = link();
		// With the limit equal to the current number of users, any new login counts as overload: a
		// plain one gets 39, while the 0x800 login still passes.
		AuAgentServer.overload = AuAgentServer.GetUsermap().size();
		try
		{
			ok(pw(l, 1, "r3", "pw", MatrixPasswd.class), 30001, 0, "");
			err(l, 1, 39);
			login(l, 2, "r3gm", 30002, 0x800);
		}
		finally
		{
			// overload is static and shared, so it must be restored even when an assertion fails.
			AuAgentServer.overload = 1000;
		}
	}

	@Test
	public void passwdCacheBitsAndNoCache() throws Exception
	{
		P l = link();
		Map<Octets, Passwd.PasswdInfo> m = Passwd.GetPasswdmap();
		login(l, 1, "r4", 40001, 0);
		// After a plain login the cache holds algorithm 0 and the MD5 of name plus password,
		// "r4pw".
		assertEquals(0, m.get(o("r4")).algorithm);
		assertEquals(Peer.MD5("r4pw"), m.get(o("r4")).response);
		login(l, 2, "r4", 40001, 0x1100); // NOCACHE and TICKET: left alone
		assertEquals(0, m.get(o("r4")).algorithm);
		login(l, 3, "r4", 40001, 0x100); // NOCACHE: dropped
		assertNull(m.get(o("r4")));
		pw(l, 4, "r4", "pw", MatrixPasswd.class); // au silent, nothing cached
		err(l, 4, 8);
	}

	@Test
	public void cardChecker() throws Exception
	{
		CardChecker c = new CardChecker(1, 2, MATRIX.getBytes());
		for (int i = 0; i < 20; i++)
		{
			int n = c.Challenge();
			// Byte k of a challenge, low byte first, must be below 80 for k = 0..2, and the top
			// byte must be 0. A card answer one off from the right one is refused.
			for (int k = 0; k < 4; k++)
				assertTrue((n >>> 8 * k & 0xff) < (k < 3 ? 80 : 1));
			assertTrue(c.Verify(card(n)));
			assertFalse(c.Verify(card(n) + 1));
		}
		P l = link(); // a wrong answer: 28 and MatrixFailure; past the limit: 29
		for (int sid = 1; sid <= 3; sid++)
		{
			ok(pw(l, sid, "r5", "pw", MatrixPasswd.class), 50001, 0x10000, MATRIX);
			respond(l, sid, card(l.next(AgentMatrixChallenge.class).nonce) + 1);
			// The first two wrong answers give 28, and each is reported to au. The third is past
			// the limit and gets 29.
			err(l, sid, sid < 3 ? 28 : 29);
			if (sid < 3)
			{
				MatrixFailure f = au.next(MatrixFailure.class);
				assertEquals(50001, f.userid);
				// The login IP reaches au in the opposite byte order from IP.
				assertEquals(Integer.reverseBytes(IP), f.loginip);
				assertEquals(1, f.weight);
			}
		}
	}

	@Test
	public void phoneTokenCheckerTakesTwoPeriodsEitherSide() throws Exception
	{
		Octets seed = o("0123456789abcdef");
		// Offsets −2..2 from period 500 are accepted; ±3 fail. For example, d = 3 gives
		// Math.abs(3) < 3, which is false.
		for (int d = -3; d <= 3; d++)
			assertEquals("period " + d, Math.abs(d) < 3, new PhoneTokenChecker(1, 2, seed, 500).Verify(token(seed, 500 + d)));
		// A 5-byte seed is refused even with a token made for the exact period.
		assertFalse(new PhoneTokenChecker(1, 2, o("short"), 500).Verify(token(o("short"), 500)));
	}

	@Test
	public void phoneTokenAnswers() throws Exception
	{
		// These checks run with isabroad 0; the finally puts back 1 for the tests that follow.
		GAuthClient.GetInstance().isabroad = 0;
		try
		{
			P l = link();
			Octets seed = o("fedcba9876543210");
			// past the limit even a right code gets 137, and no MatrixFailure
			int[] answer = { token(seed, 502), token(seed, 502), token(seed, 400), token(seed, 400), token(seed, 501) }, code = { 0, 134, 30, 137, 137 };
			// The time set below makes period 500 current. Trace: 502 succeeds; the same code
			// again gets 134; a stale 400 gets 30 and a MatrixFailure; after that, both 400 and a
			// valid 501 get 137.
			for (int i = 0; i < 5; i++)
			{
				MatrixPasswd2 r = pw(l, i + 1, "r6", "pw", MatrixPasswd2.class);
				MatrixPasswd2Res s = res2(r, 60001, 0x60000);
				s.seed = seed;
				s.currenttime = 32 * 500 + 1;
				au.reply(r);
				assertEquals(0x60000, l.next(AgentMatrixChallenge.class).algorithm);
				respond(l, i + 1, answer[i]);
				if (i == 0)
					assertEquals(60001, l.next(AgentMatrixPasswd_Re.class).userid);
				else
					err(l, i + 1, code[i]);
				if (i == 2)
					assertEquals(60001, au.next(MatrixFailure.class).userid);
			}
		}
		finally
		{
			GAuthClient.GetInstance().isabroad = 1;
		}
	}

	@Test
	public void usbKeyPeriodsAndUsedNumber() throws Exception
	{
		GAuthClient.GetInstance().isabroad = 0;
		try
		{
			P l = link();
			Octets seed = o("usb"), pin = o("9876"), used = usbnum(seed, 1001);
			// Sessions 1–3 present the number for period 1001. Session 1 succeeds. Sessions 2 and
			// 3 get 134, once through au's last_used_elec_number and once through the agent's own
			// memory. The number for period 1002 gets 3.
			for (int sid = 1; sid <= 4; sid++)
			{
				Octets num = sid < 4 ? used : usbnum(seed, 1002);
				ask(l, sid, "r7", usbkey("r7", pin, num, o("c" + sid)), 0);
				MatrixPasswd2 r = au.next(MatrixPasswd2.class);
				MatrixPasswd2Res s = res2(r, 70001, 0x50000);
				s.seed = seed;
				s.pin = pin;
				s.currenttime = 32 * 1000 + 1;
				if (sid == 2) // au knows the number used
					s.last_used_elec_number = used;
				if (sid != 3) // 3: au silent, the caches know it used
					au.reply(r);
				if (sid == 1)
					assertEquals(Peer.HMAC(pin, o("r7" + s(num))), l.next(AgentMatrixPasswd_Re.class).response);
				else
					err(l, sid, sid < 4 ? 134 : 3);
			}
		}
		finally
		{
			GAuthClient.GetInstance().isabroad = 1;
		}
	}

	@Test
	public void joinRepRetcodeMappingAndLateReply() throws Exception
	{
		P l = link();
		// Pairs of au retcode and the error the client sees; for example, 3 from au reaches the
		// client as 9.
		int[][] map = { { 1, 2 }, { 3, 9 }, { 5, 8 }, { 7, 7 } };
		for (int i = 0; i < map.length; i++)
		{
			rep(tp(l, i + 1, "r8" + i + "@other"), map[i][0], 80001);
			err(l, i + 1, map[i][1]);
		}
		// This request is left unanswered until it ends in 8. Its late reply must then be dropped,
		// while the client's retry on the same sid gets through.
		JoinMatrixPasswdReq late = tp(l, 9, "r8@partner");
		err(l, 9, 8);
		ask(l, 9, "r8@partner", o("again"), 0); // the same client tries again
		JoinMatrixPasswdReq q = au.next(JoinMatrixPasswdReq.class);
		// The reply for the abandoned request produces nothing on the link. Only the reply to the
		// new request, q, reaches the client.
		rep(late, 0, 80002);
		l.none();
		rep(q, 0, 80003);
		assertEquals(80003, l.next(AgentMatrixPasswd_Re.class).userid);
	}

	/** Third-party logins for 3 s that au leaves unanswered: each gets 8. On an agent of its own (port 295xx). */
	@Test
	public void thirdPartyTimeoutsUnderLoad() throws Exception
	{
		Path conf = Paths.get("target/load.conf");
		// Every "294" in the conf becomes "295", so the separate agent's ports do not clash with
		// the shared test agent.
		Files.write(conf, new String(Files.readAllBytes(Paths.get(CONF))).replace("294", "295").getBytes());
		// The listener is in place before the process starts, so the new agent's connection to au
		// is caught.
		FutureTask<Peer> a = accept(AU + 100);
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "Auagent", conf.toString()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try
		{
			new P(a.get(20, TimeUnit.SECONDS)); // au, silent
			P l = new P(new Peer(CONF).Connect(LINK + 100));
			// The link first receives these two announcements, before any answers to logins.
			l.next(AgentAnnounceZoneid.class);
			l.next(DiscountAnnounce.class);
			int n = 0;
			// Sends for 3 s, capped at 300000 requests. The loop counter is also used as the sid.
			for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end && n < 300000; n++)
				ask(l, n, "load" + n + "@partner", o("t"), 0);
			for (int i = 0; i < n; i++)
			{
				// Each answer may take up to 6 s. Every request must come back as error 8, with no
				// other message in between.
				Object m = l.q.poll(6, TimeUnit.SECONDS);
				assertTrue("answers " + i + " of " + n, m instanceof ErrorInfo && ((ErrorInfo) m).errcode == 8);
			}
		}
		finally
		{
			// Kills the second agent even on failure, so it does not keep its ports.
			p.destroy();
		}
	}

	@Test
	public void checkType()
	{
		assertEquals(1, (int) AgentMatrixPasswd.GetCheckType("ann@partner"));
		assertEquals(2, (int) AgentMatrixPasswd.GetCheckType("ann@x@other.com"));
		assertEquals(-1, (int) AgentMatrixPasswd.GetCheckType("ann@partnerx"));
		assertEquals(-1, (int) AgentMatrixPasswd.GetCheckType("annpartner"));
	}

	@Test
	public void forbidTimeRuleAndExpiry() throws Exception
	{
		P l = link();
		// Forbids with a time of 1 still let the login through.
		rep(tp(l, 1, "r9@partner"), 0, 90001, forbid(100, 1, ""), forbid(101, 1, ""));
		assertEquals(90001, l.next(AgentMatrixPasswd_Re.class).userid); // a time of 1 forbids nothing
		rep(tp(l, 2, "r9@partner"), 0, 90001, forbid(100, 2, ""));
		assertEquals(2, l.next(AgentAnnounceForbidInfo.class).localsid);
		assertNotNull(UserForbid.getForbidmap().get(90001));
		// A reply without forbids clears the stored entry for 90001.
		rep(tp(l, 3, "r9@partner"), 0, 90001); // au lifts it
		assertEquals(90001, l.next(AgentMatrixPasswd_Re.class).userid);
		assertNull(UserForbid.getForbidmap().get(90001));
		GRoleForbid old = forbid(100, 50, ""), live = forbid(100, 600, "");
		// Both forbids are made to look 100 s old. UserForbid.run() drops the 50-s one and keeps
		// the 600-s one, which is then removed so the shared map stays empty.
		old.createtime -= 100;
		live.createtime -= 100;
		UserForbid.getForbidmap().put(90002, old);
		UserForbid.getForbidmap().put(90003, live);
		new UserForbid().run();
		assertNull(UserForbid.getForbidmap().get(90002));
		assertNotNull(UserForbid.getForbidmap().remove(90003));
	}

	static Game2AU game2au(int qtype, Octets info) throws Exception
	{
		// Wire order: an int 11, qtype, the info Octets, then the reserved int 99. Re-marshalling
		// must give the same bytes back.
		OctetsStream os = new OctetsStream().marshal(11).marshal(qtype).marshal(info).marshal(99);
		Game2AU g = mk(Game2AU.class);
		g.unmarshal(new OctetsStream(os));
		assertEquals(info, g.info);
		assertEquals(99, g.reserved);
		assertEquals(os, g.marshal(new OctetsStream())); // relayed unchanged
		return g;
	}

	@Test
	public void game2auParsesQtype1And4() throws Exception
	{
		// 150 bytes, more than 127, so the length does not fit a one-byte count.
		String from = String.join("", Collections.nCopies(30, "annie")); // lengths past one byte
		Game2AU g = game2au(1, new OctetsStream().marshal(42).marshal(o(from)).marshal(o("bob")).marshal(7));
		assertEquals(42, f(g, "touserid"));
		assertEquals(o(from), f(g, "fromusername"));
		assertEquals(o("bob"), f(g, "tousername"));
		assertEquals(7, f(g, "mail_template_id"));
		g = game2au(4, new OctetsStream().marshal(100).marshal(90).marshal(3));
		assertEquals(100, f(g, "cash"));
		assertEquals(90, f(g, "cash_after_discount"));
		assertEquals(3, f(g, "merchant_id"));
	}

	@Test
	public void dataVectorMarshalling() throws Exception
	{
		JoinMatrixPasswdRep a = mk(JoinMatrixPasswdRep.class), b = mk(JoinMatrixPasswdRep.class);
		a.account = o("acc");
		a.userid = 5;
		a.forbid.add(forbid(100, 60, "x"));
		a.forbid.add(forbid(101, 30, "yz"));
		a.clientsid = 6;
		a.linksid = 7;
		a.reservedStr = o("r");
		a.reservedInt = 8;
		OctetsStream os = a.marshal(new OctetsStream());
		// b starts with a stale entry, so the comparison shows that unmarshal replaces the
		// vector's contents.
		b.forbid.add(forbid(100, 1, "old"));
		b.unmarshal(new OctetsStream(os));
		assertEquals(Peer.Show(a), Peer.Show(b));
		// The second MerchantDiscount gets an extra DiscountGrade, so nested vectors of different
		// lengths are round-tripped.
		DiscountAnnounce d = discount(1), e = mk(DiscountAnnounce.class); // vectors in a vector
		d.discount.add(discount(2).discount.get(0));
		((MerchantDiscount) d.discount.get(1)).discount.add(new DiscountGrade());
		e.unmarshal(new OctetsStream(d.marshal(new OctetsStream())));
		assertEquals(Peer.Show(d), Peer.Show(e));
		try
		{
			// Input cut one byte short must raise MarshalException.
			b.unmarshal(new OctetsStream(new Octets(Arrays.copyOf(os.getBytes(), os.size() - 1))));
			fail("cut short");
		}
		catch (MarshalException x)
		{
		}
	}
}
