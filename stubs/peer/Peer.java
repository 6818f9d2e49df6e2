// Stand-in helper for Auagent's peers (au, gamedbd, link): one plain socket, frames as the network
// library writes them (type, length, payload), messages named by the conf's [Protocol] section.
package peer;

import com.goldhuman.Common.Conf;
import com.goldhuman.Common.Marshal.MarshalException;
import com.goldhuman.Common.Marshal.OctetsStream;
import com.goldhuman.Common.Octets;
import com.goldhuman.Common.Security.HMAC_MD5Hash;
import com.goldhuman.Common.Security.Security;
import com.goldhuman.IO.Protocol.Protocol;
import com.goldhuman.IO.Protocol.Rpc;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Peer
{
	public static final int REQUEST = 0x80000000;
	private final Map<Integer, String> names = new HashMap<Integer, String>();
	private DataInputStream in;
	private DataOutputStream out;
	/** The xid of the last RPC received. */
	public int xid;

	public Peer(String conf) throws IOException
	{
		for (Map.Entry<String, String> e : Conf.GetInstance(conf, "UTF-8").GetSection("Protocol").entrySet())
			names.put(Integer.valueOf(e.getValue().split(",")[0].trim()), e.getKey());
	}

	public static String Find(String section, String key) throws IOException
	{
		return Conf.GetInstance(null, null).find(section, key);
	}

	/** Waits for one connection on the port. */
	public Peer Accept(int port) throws IOException
	{
		try (ServerSocket server = new ServerSocket(port, 1, java.net.InetAddress.getLoopbackAddress()))
		{
			return Open(server.accept());
		}
	}

	public Peer Connect(int port) throws IOException
	{
		return Open(new Socket(java.net.InetAddress.getLoopbackAddress(), port));
	}

	private Peer Open(Socket socket) throws IOException
	{
		in = new DataInputStream(socket.getInputStream());
		out = new DataOutputStream(socket.getOutputStream());
		return this;
	}

	public synchronized void Send(int type, Octets body) throws IOException
	{
		out.writeInt(type);
		out.writeInt(body.size());
		out.write(body.getBytes());
		out.flush();
	}

	public void Send(Protocol p) throws IOException
	{
		Send(p.getType(), p.marshal(new OctetsStream()));
	}

	/** Sends the answer to the last RPC received, with its xid. */
	public void Reply(Rpc rpc) throws IOException
	{
		Send(rpc.getType(), new OctetsStream().marshal(xid & ~REQUEST).marshal(rpc.result));
	}

	/** The next message, unmarshalled into a copy of its registered class; null at the end of the stream. */
	public Protocol Receive() throws IOException
	{
		int type;
		try
		{
			type = in.readInt();
		}
		catch (java.io.EOFException e)
		{
			return null;
		}
		byte[] payload = new byte[in.readInt()];
		in.readFully(payload);
		Protocol p = Protocol.Create(names.getOrDefault(type, "?"));
		if (p == null)
			throw new IOException("unknown type " + type);
		try
		{
			OctetsStream os = new OctetsStream(new Octets(payload));
			if (p instanceof Rpc)
				xid = new OctetsStream(os).unmarshal_int();
			p.unmarshal(os);
		}
		catch (MarshalException e)
		{
			throw new IOException("bad " + p.getClass().getSimpleName());
		}
		return p;
	}

	/** One line: the class name and every public field, Octets as text where printable. */
	public static String Show(Object o)
	{
		if (o instanceof Octets)
		{
			String s = ((Octets) o).getString("ISO-8859-1");
			return s.matches("[\\x20-\\x7e]*") ? '"' + s + '"' : "0x" + java.util.HexFormat.of().formatHex(((Octets) o).getBytes());
		}
		if (o instanceof Rpc.Data.DataVector)
		{
			Rpc.Data.DataVector v = (Rpc.Data.DataVector) o;
			StringBuilder sb = new StringBuilder("[");
			for (int i = 0; i < v.size(); i++)
				sb.append(i == 0 ? "" : ", ").append(Show(v.get(i)));
			return sb.append(']').toString();
		}
		if (!(o instanceof Protocol) && !(o instanceof Rpc.Data))
			return String.valueOf(o);
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append('{');
		String sep = "";
		for (Field f : o.getClass().getFields())
		{
			if (Modifier.isStatic(f.getModifiers()) || f.getType().getName().endsWith("Session"))
				continue;
			try
			{
				sb.append(sep).append(f.getName()).append('=').append(Show(f.get(o)));
				sep = ", ";
			}
			catch (IllegalAccessException e)
			{
			}
		}
		return sb.append('}').toString();
	}

	public interface Handler
	{
		void Handle(Protocol p) throws Exception;
	}

	public interface Command
	{
		void Run(String[] words) throws Exception;
	}

	/** Prints every message received, one line each, and hands it to the handler, until the connection ends. */
	public void Listen(Handler handler)
	{
		for (;;)
		{
			Protocol p;
			try
			{
				p = Receive();
			}
			catch (EOFException | SocketException e)
			{
				p = null;
			}
			catch (IOException e)
			{
				System.out.println("! " + e.getMessage());
				continue;
			}
			if (p == null)
				break;
			// an RPC received here is a request: its argument is what it says
			System.out.println("< " + (p instanceof Rpc ? p.getClass().getSimpleName() + " " + Show(((Rpc) p).argument) : Show(p)));
			try
			{
				handler.Handle(p);
			}
			catch (Exception e)
			{
				System.out.println("! " + e);
			}
		}
		System.out.println("! connection closed");
		try
		{
			in.close();
		}
		catch (IOException e)
		{
		}
	}

	/** Accepts the agent on the port and listens to it, again after each drop; does not return. */
	public void Serve(int port, Handler handler)
	{
		for (;;)
		{
			try
			{
				Accept(port);
				System.out.println("! agent connected");
				Listen(handler);
			}
			catch (IOException e)
			{
				System.out.println("! " + e.getMessage());
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException ie)
				{
					return;
				}
			}
		}
	}

	/** Runs the commands typed on standard input, one a line, words split on blanks, until its end; "help" prints the help. */
	public static void Commands(String help, Command command) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = reader.readLine()) != null;)
		{
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty() || words[0].startsWith("#"))
				continue;
			try
			{
				if (words[0].equals("help"))
					System.out.print(help);
				else
					command.Run(words);
			}
			catch (Exception e)
			{
				System.out.println("! " + e + " (type help)");
			}
		}
	}

	/** The words from index i on, joined by one blank. */
	public static String Rest(String[] words, int i)
	{
		return String.join(" ", Arrays.copyOfRange(words, i, words.length));
	}

	/** The records of a plain-text data file: one a line, blank lines and '#' comments skipped, split on blanks into at most n fields (the last takes the rest of the line). */
	public static List<String[]> Read(String file, int n) throws IOException
	{
		List<String[]> records = new ArrayList<String[]>();
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8))
		{
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#"))
				records.add(line.split("\\s+", n));
		}
		return records;
	}

	/** MD5 of the text's UTF-8 bytes, the raw 16 bytes. */
	public static Octets MD5(String text)
	{
		try
		{
			return new Octets(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** HMAC-MD5 of the data under the key, through the network library. */
	public static Octets HMAC(Octets key, Octets data)
	{
		HMAC_MD5Hash hash = (HMAC_MD5Hash) Security.Create("HMAC_MD5HASH");
		hash.SetParameter(key);
		hash.Update(data);
		Octets out = new Octets();
		hash.Final(out);
		return out;
	}
}
