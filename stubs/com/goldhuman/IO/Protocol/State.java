// Stand-in for the outside network library: the protocols a session may receive (own code).
package com.goldhuman.IO.Protocol;

import java.util.HashSet;
import java.util.Set;

public class State
{
	final Set<String> names = new HashSet<String>();

	/** Reads the names listed for this state in the conf section [State]. */
	public static State Get(String name)
	{
		State state = new State();
		String list = Protocol.Find("State", name);
		if (list != null)
			for (String n : list.split(","))
				state.names.add(n.trim().toUpperCase());
		return state;
	}
}
