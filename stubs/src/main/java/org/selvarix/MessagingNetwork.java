// Stand-in of the ICQ messaging network plugin: no ICQ network here; logs in locally and writes each message to a file (-Dicq.out, default ./icq.txt) and the console.
package org.selvarix;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessagingNetwork
{
	final List<MessagingNetworkListener> m_listeners = new ArrayList<MessagingNetworkListener>();
	final Set<String> m_online = new HashSet<String>();

	public void init()
	{
	}

	public synchronized void addMessagingNetworkListener(MessagingNetworkListener l)
	{
		m_listeners.add(l);
	}

	/** Logs loginId in with password; the listeners hear the new status. contacts: ids to watch (unused). */
	public void login(String loginId, String password, String[] contacts, int status) throws MessagingNetworkException
	{
		if (loginId == null || !loginId.matches("[0-9]{5,}"))
			throw new MessagingNetworkException("ICQ login failed: invalid ICQ number \"" + loginId + "\"");
		if (password == null || password.length() == 0)
			throw new MessagingNetworkException("ICQ login failed: empty password for " + loginId);
		List<MessagingNetworkListener> ls;
		synchronized (this)
		{
			m_online.add(loginId);
			ls = new ArrayList<MessagingNetworkListener>(m_listeners);
		}
		for (MessagingNetworkListener l : ls)
			l.statusChanged((byte)1, loginId, loginId, status, 0, null);
	}

	/** Logs loginId out; a logout asked for by the caller is not reported to the listeners. */
	public synchronized void logout(String loginId)
	{
		m_online.remove(loginId);
	}

	public void sendMessage(String from, String to, String text) throws MessagingNetworkException
	{
		synchronized (this)
		{
			if (!m_online.contains(from))
				throw new MessagingNetworkException("ICQ " + from + " is not logged in");
		}
		if (to == null || !to.matches("[0-9]{5,}"))
			throw new MessagingNetworkException("ICQ: invalid recipient \"" + to + "\"");
		out("ICQ from " + from + " to " + to + ": " + text);
	}

	static void out(String text) throws MessagingNetworkException
	{
		try
		{
			standin.Output.append("icq.out", "ICQ_OUT", "icq.txt", text);
		}
		catch (Exception e)
		{
			throw new MessagingNetworkException("ICQ stand-in: can't write: " + e);
		}
	}
}
