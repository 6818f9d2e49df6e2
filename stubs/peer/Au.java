// Stand-in for au, the account server: answers Auagent from its data files and sends it the commands typed on standard input.
package peer;

import com.goldhuman.Common.Octets;
import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.Rpc;
import protocol.AU2Game;
import protocol.DiscountAnnounce;
import protocol.DiscountGrade;
import protocol.GRoleForbid;
import protocol.ISOnLineBean;
import protocol.InstantAddCash;
import protocol.InstantAddCashArg;
import protocol.InstantAddCashRes;
import protocol.JoinMatrixPasswdRep;
import protocol.JoinMatrixPasswdReq;
import protocol.MatrixPasswd;
import protocol.MatrixPasswd2;
import protocol.MatrixPasswd2Arg;
import protocol.MatrixPasswd2Res;
import protocol.MatrixPasswdArg;
import protocol.MatrixPasswdRes;
import protocol.MatrixToken;
import protocol.MatrixTokenArg;
import protocol.MatrixTokenRes;
import protocol.MerchantDiscount;
import protocol.PassportGetRoleList;
import protocol.PassportGetRoleListArg;
import protocol.SG_IsOnline;
import protocol.UserLogin;
import protocol.UserLogin2;
import protocol.UserLogin2Arg;
import protocol.UserLogin2Res;
import protocol.UserLoginArg;
import protocol.UserLoginRes;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Au
{
	static final String HELP = ""
		+ "online <userid> <ip> [<userid> <ip> ...]   SG_IsOnline: are these users online from these addresses?\n"
		+ "roles <userid>                             PassportGetRoleList: the user's roles (through gamedbd)\n"
		+ "discount <id> <name> <amount_begin> <discount> [<amount_begin> <discount> ...]   DiscountAnnounce of one merchant\n"
		+ "au2game <userid> <qtype> <text>            AU2Game to the link of that online user\n"
		+ "help\n";

	/** A line of the accounts file; matrix and token are empty or null for '-'. */
	record Account(String name, String password, int userid, int algorithm, Octets matrix, String token)
	{
		/** The stored password hash. */
		Octets Hash()
		{
			return Peer.MD5(name + password);
		}
	}

	static final Map<String, Account> accounts = new HashMap<String, Account>();
	static final Set<Integer> userids = new HashSet<Integer>();
	static List<String[]> forbids;
	static final Map<String, String> cards = new HashMap<String, String>();
	static final Set<String> usedCards = new HashSet<String>();
	static final int start = Now();
	static Peer peer;
	static int requests;

	public static void main(String[] args) throws Exception
	{
		peer = new Peer(args[0]);
		for (String[] r : Peer.Read(Peer.Find("Au", "accounts"), 6))
		{
			Account a = new Account(r[0], r[1], Integer.parseInt(r[2]), Integer.parseInt(r[3], 16),
					new Octets(r[4].equals("-") ? new byte[0] : r[4].getBytes(StandardCharsets.ISO_8859_1)), r[5].equals("-") ? null : r[5]);
			accounts.put(a.name, a);
			userids.add(a.userid);
		}
		forbids = Peer.Read(Peer.Find("Au", "forbids"), 4);
		for (String[] r : Peer.Read(Peer.Find("Au", "cards"), 2))
			cards.put(r[0], r[1]);
		int port = Integer.parseInt(Peer.Find("Au", "port"));
		System.out.println("! au: " + accounts.size() + " accounts, " + forbids.size() + " forbids, " + cards.size() + " cards; waiting for Auagent on port " + port + " (type help)");
		new Thread(() -> peer.Serve(port, Au::Answer)).start();
		Peer.Commands(HELP, Au::Command);
	}

	static int Now()
	{
		return (int) (System.currentTimeMillis() / 1000);
	}

	/** The user's forbids from the forbids file, created at au's start. */
	static Rpc.Data.DataVector Forbids(int userid)
	{
		Rpc.Data.DataVector v = new Rpc.Data.DataVector(new GRoleForbid());
		for (String[] f : forbids)
			if (Integer.parseInt(f[0]) == userid)
			{
				GRoleForbid g = new GRoleForbid();
				g.type = (byte) Integer.parseInt(f[1]);
				g.time = Integer.parseInt(f[2]);
				g.createtime = start;
				g.reason = new Octets(f[3].getBytes(StandardCharsets.UTF_8));
				v.add(g);
			}
		return v;
	}

	static void Answer(Protocol p) throws Exception
	{
		if (p instanceof MatrixPasswd rpc)
		{
			MatrixPasswdArg arg = (MatrixPasswdArg) rpc.argument;
			MatrixPasswdRes res = (MatrixPasswdRes) rpc.result;
			Account a = accounts.get(arg.account.getString());
			if (a == null)
				res.retcode = 2;
			else
			{
				res.userid = a.userid;
				res.algorithm = a.algorithm;
				res.response = a.Hash();
				res.matrix = a.matrix;
			}
			peer.Reply(rpc);
		}
		else if (p instanceof MatrixPasswd2 rpc)
		{
			MatrixPasswd2Arg arg = (MatrixPasswd2Arg) rpc.argument;
			MatrixPasswd2Res res = (MatrixPasswd2Res) rpc.result;
			Account a = accounts.get(arg.account.getString());
			res.currenttime = Now();
			if (a == null)
				res.retcode = 2;
			else
			{
				res.userid = a.userid;
				res.algorithm = a.algorithm;
				res.response = a.Hash();
				res.matrix = a.matrix;
				res.forbid = Forbids(a.userid);
				// USB key (0x50000) and phone token (0x60000): the matrix column is the seed, the
				// token column the USB key's pin; rtime 0 counts their periods from the epoch.
				int kind = a.algorithm & 0xffff0000;
				if (kind == 0x50000 || kind == 0x60000)
					res.seed = a.matrix;
				if (kind == 0x50000 && a.token != null)
					res.pin = new Octets(a.token.getBytes(StandardCharsets.UTF_8));
			}
			peer.Reply(rpc);
		}
		else if (p instanceof MatrixToken rpc)
		{
			MatrixTokenArg arg = (MatrixTokenArg) rpc.argument;
			MatrixTokenRes res = (MatrixTokenRes) rpc.result;
			Account a = accounts.get(arg.account.getString());
			if (a == null)
				res.retcode = 2;
			else
			{
				res.userid = a.userid;
				res.algorithm = a.algorithm;
				res.retcode = a.token != null && a.token.equals(arg.token.getString()) ? 0 : 3;
			}
			peer.Reply(rpc);
		}
		else if (p instanceof UserLogin rpc)
		{
			((UserLoginRes) rpc.result).retcode = userids.contains(((UserLoginArg) rpc.argument).userid) ? 0 : 2;
			peer.Reply(rpc);
		}
		else if (p instanceof UserLogin2 rpc)
		{
			((UserLogin2Res) rpc.result).retcode = userids.contains(((UserLogin2Arg) rpc.argument).userid) ? 0 : 2;
			peer.Reply(rpc);
		}
		else if (p instanceof InstantAddCash rpc)
		{
			// retcode 0: the card is good (and now used), 1: the card was used already,
			// 2: no such card or a wrong card password
			InstantAddCashArg arg = (InstantAddCashArg) rpc.argument;
			String cardnum = arg.cardnum.getString();
			String passwd = cards.get(cardnum);
			((InstantAddCashRes) rpc.result).retcode = passwd == null || !passwd.equals(arg.cardpasswd.getString()) ? 2
					: usedCards.add(cardnum) ? 0 : 1;
			peer.Reply(rpc);
		}
		else if (p instanceof JoinMatrixPasswdReq req)
		{
			// retcode 0: token == HMAC-MD5(stored hash, challenge), 3: it is not, 1: unknown account
			JoinMatrixPasswdRep rep = (JoinMatrixPasswdRep) Protocol.Create("JoinMatrixPasswdRep");
			rep.account = req.account;
			rep.token = req.token;
			rep.challenge = req.challenge;
			rep.checktype = req.checktype;
			rep.clientsid = req.clientsid;
			rep.linksid = req.linksid;
			Account a = accounts.get(req.account.getString());
			if (a == null)
				rep.retcode = 1;
			else
			{
				rep.userid = a.userid;
				rep.algorithm = a.algorithm;
				rep.retcode = Peer.HMAC(a.Hash(), req.challenge).equals(req.token) ? 0 : 3;
				if (rep.retcode == 0)
					rep.forbid = Forbids(a.userid);
			}
			peer.Send(rep);
		}
	}

	/** A dotted IPv4 address as the big-endian int: 192.168.1.2 is 0xC0A80102. */
	static int Ip(String dotted)
	{
		String[] b = dotted.split("\\.");
		if (b.length != 4)
			throw new IllegalArgumentException("not an IPv4 address: " + dotted);
		int ip = 0;
		for (String x : b)
			ip = ip << 8 | Integer.parseInt(x);
		return ip;
	}

	static void Command(String[] w) throws Exception
	{
		switch (w[0])
		{
		case "online":
		{
			SG_IsOnline p = (SG_IsOnline) Protocol.Create("SG_IsOnline");
			for (int i = 1; i < w.length; i += 2)
			{
				ISOnLineBean b = new ISOnLineBean();
				b.userid = Integer.parseInt(w[i]);
				b.clientip = Ip(w[i + 1]);
				p.beanList.add(b);
			}
			peer.Send(p);
			break;
		}
		case "roles":
		{
			PassportGetRoleList p = (PassportGetRoleList) Protocol.Create("PassportGetRoleList");
			PassportGetRoleListArg arg = new PassportGetRoleListArg();
			arg.userid = Integer.parseInt(w[1]);
			p.xid = PassportGetRoleList.SetRequest(++requests);
			p.data = arg;
			peer.Send(p);
			break;
		}
		case "discount":
		{
			MerchantDiscount m = new MerchantDiscount();
			m.id = Integer.parseInt(w[1]);
			m.name = new Octets(w[2].getBytes(StandardCharsets.UTF_16LE));
			for (int i = 3; i < w.length; i += 2)
			{
				DiscountGrade g = new DiscountGrade();
				g.amount_begin = Integer.parseInt(w[i]);
				g.discount = Integer.parseInt(w[i + 1]);
				m.discount.add(g);
			}
			DiscountAnnounce p = (DiscountAnnounce) Protocol.Create("DiscountAnnounce");
			p.discount.add(m);
			peer.Send(p);
			break;
		}
		case "au2game":
		{
			AU2Game p = (AU2Game) Protocol.Create("AU2Game");
			p.userid = Integer.parseInt(w[1]);
			p.qtype = Integer.parseInt(w[2]);
			p.info = new Octets(Peer.Rest(w, 3).getBytes(StandardCharsets.UTF_8));
			peer.Send(p);
			break;
		}
		default:
			throw new IllegalArgumentException("unknown command " + w[0]);
		}
	}
}
