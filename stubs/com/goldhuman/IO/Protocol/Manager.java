// Stand-in for the outside network library: owns the sessions of one listening or connecting side (own code).
package com.goldhuman.IO.Protocol;

public abstract class Manager
{
	/** False when the session is null or closed. */
	public boolean Send(Session session, Protocol protocol)
	{
		return session != null && session.Send(protocol);
	}

	public void Close(Session session)
	{
		if (session != null)
			session.Close();
	}

	protected void OnAddSession(Session session) {}
	protected void OnDelSession(Session session) {}
	/** A connect that failed. */
	protected void OnAbortSession(Session session) {}

	protected abstract State GetInitState();
	protected abstract String Identification();
}
