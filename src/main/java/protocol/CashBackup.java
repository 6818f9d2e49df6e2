package protocol;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Accumulated points per user, loaded from cashfile at start and written back to it every five
 * minutes.
 */
public class CashBackup extends java.util.TimerTask
{
	public static String cashfile;
	private static Map<Integer, Integer> cashmap = Collections.synchronizedMap(new HashMap<Integer, Integer>());

	// reads "userid points" lines; a file not made yet holds none
	public static void LoadCashlog(String file) throws IOException
	{
		if (!new java.io.File(file).exists()) // no points kept yet
			return;
		try (BufferedReader in = new BufferedReader(new FileReader(file)))
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				line = line.trim();
				if (line.isEmpty())
					continue;
				String[] parts = line.split("\\s+");
				cashmap.put(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
			}
		}
	}

	public void run()
	{
		if (null == cashfile)
			return;
		// an exception must not escape: it would stop the shared Timer
		try (PrintWriter out = new PrintWriter(new FileWriter(cashfile)))
		{
			synchronized (cashmap)
			{
				for (Map.Entry<Integer, Integer> entry : cashmap.entrySet())
					out.println(entry.getKey() + " " + entry.getValue());
			}
			if (out.checkError())
				AuAgentServer.GetLog().error("CashBackup write " + cashfile + " failed");
		}
		catch (Exception e)
		{
			AuAgentServer.GetLog().error("CashBackup write " + cashfile + " Exception:" + e.getMessage());
		}
	}
}
