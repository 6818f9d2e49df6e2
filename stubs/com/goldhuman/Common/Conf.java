// Stand-in for the outside network library's INI reader (own code, written from its callers).
package com.goldhuman.Common;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Conf
{
	private static Conf instance;
	private final Map<String, Map<String, String>> sections = new HashMap<String, Map<String, String>>();

	/** Loads the file on the first call; later calls give the same instance. */
	public static synchronized Conf GetInstance(String path, String encoding) throws IOException
	{
		if (instance == null)
		{
			Conf conf = new Conf();
			Map<String, String> section = null;
			for (String line : Files.readAllLines(Paths.get(path), Charset.forName(encoding)))
			{
				line = line.trim();
				if (line.startsWith("["))
					conf.sections.put(line.substring(1, line.indexOf(']')).trim(), section = new LinkedHashMap<String, String>());
				else if (section != null && !line.startsWith("#") && line.indexOf('=') > 0)
					section.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
			}
			instance = conf;
		}
		return instance;
	}

	public String find(String section, String key)
	{
		return GetSection(section).get(key);
	}

	/** Every key of a section with its value; empty when the section is missing. */
	public Map<String, String> GetSection(String section)
	{
		return sections.getOrDefault(section, new LinkedHashMap<String, String>());
	}
}
