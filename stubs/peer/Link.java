// Stand-in for a link server: connects to Auagent, sends it the client requests typed on standard input and prints its answers.
package peer;

import com.goldhuman.Common.Octets;
import com.goldhuman.IO.Protocol.Protocol;
import protocol.AgentMatrixChallenge;
import protocol.AgentMatrixPasswd;
import protocol.AgentMatrixResponse;
import protocol.AgentUserLogin;
import protocol.Game2AU;
import protocol.InstantAddCashReq;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class Link
{
	static final String HELP = ""
		+ "login <localsid> <account> <password>      AgentMatrixPasswd: password login\n"
		+ "token <localsid> <account> <token>         AgentMatrixPasswd: token login (reserved1 = 1)\n"
		+ "answer <localsid> <number>                 AgentMatrixResponse: the six digits of the challenged card cells\n"
		+ "enter <localsid> <userid>                  AgentUserLogin: enter the game after a login\n"
		+ "topup <sid> <userid> <cardnum> <cardpasswd>   InstantAddCashReq (the user must be in the game)\n"
		+ "game2au <userid> <qtype> <text>            Game2AU (qtypes 1 and 4 carry typed data, not text)\n"
		+ "help\n";
	/** 127.0.0.1 as the link packs a client's address. */
	static final int LOGINIP = 0x0100007F;
	static final SecureRandom random = new SecureRandom();
	static Peer peer;

	public static void main(String[] args) throws Exception
	{
		peer = new Peer(args[0]);
		int port = Integer.parseInt(Peer.Find("Link", "port"));
		peer.Connect(port);
		System.out.println("! link: connected to Auagent on port " + port + " (type help)");
		new Thread(() -> {
			peer.Listen(Link::Cells);
			System.exit(0);
		}).start();
		Peer.Commands(HELP, Link::Command);
	}

	/** A card challenge: the indexes of the three cells, 0-based. */
	static void Cells(Protocol p)
	{
		if (p instanceof AgentMatrixChallenge c && (c.algorithm & 0xffff0000) == 0x10000)
			System.out.println("  card cells " + (c.nonce & 0xff) + " " + (c.nonce >> 8 & 0xff) + " " + (c.nonce >> 16 & 0xff));
	}

	static Octets Bytes(String text)
	{
		return new Octets(text.getBytes(StandardCharsets.UTF_8));
	}

	static void Command(String[] w) throws Exception
	{
		switch (w[0])
		{
		case "login":
		case "token":
		{
			AgentMatrixPasswd p = (AgentMatrixPasswd) Protocol.Create("AgentMatrixPasswd");
			p.localsid = Integer.parseInt(w[1]);
			p.account = Bytes(w[2]);
			byte[] challenge = new byte[16];
			random.nextBytes(challenge);
			p.challenge = new Octets(challenge);
			if (w[0].equals("login"))
				p.response = Peer.HMAC(Peer.MD5(w[2] + w[3]), p.challenge);
			else
			{
				p.response = Bytes(w[3]);
				p.reserved1 = 1;
			}
			p.loginip = LOGINIP;
			peer.Send(p);
			break;
		}
		case "answer":
		{
			AgentMatrixResponse p = (AgentMatrixResponse) Protocol.Create("AgentMatrixResponse");
			p.localsid = Integer.parseInt(w[1]);
			p.response = Integer.parseInt(w[2]);
			peer.Send(p);
			break;
		}
		case "enter":
		{
			AgentUserLogin p = (AgentUserLogin) Protocol.Create("AgentUserLogin");
			p.localsid = Integer.parseInt(w[1]);
			p.userid = Integer.parseInt(w[2]);
			p.loginip = LOGINIP;
			peer.Send(p);
			break;
		}
		case "topup":
		{
			InstantAddCashReq p = (InstantAddCashReq) Protocol.Create("InstantAddCashReq");
			p.sid = Integer.parseInt(w[1]);
			p.userid = Integer.parseInt(w[2]);
			p.cardnum = Bytes(w[3]);
			p.cardpasswd = Bytes(w[4]);
			peer.Send(p);
			break;
		}
		case "game2au":
		{
			Game2AU p = (Game2AU) Protocol.Create("Game2AU");
			p.userid = Integer.parseInt(w[1]);
			p.qtype = Integer.parseInt(w[2]);
			p.info = Bytes(Peer.Rest(w, 3));
			peer.Send(p);
			break;
		}
		default:
			throw new IllegalArgumentException("unknown command " + w[0]);
		}
	}
}
