// Stand-in of the MSN messenger client library: no MSN network here; logs in locally and writes each message to a file (-Dmsn.out, default ./msn.txt) and the console.
package rath.msnm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import rath.msnm.entity.MsnFriend;
import rath.msnm.event.MsnAdapter;

public class MSNMessenger
{
	final List<MsnAdapter> m_listeners = new CopyOnWriteArrayList<MsnAdapter>();
	final Map<String, SwitchboardSession> m_sessions = new ConcurrentHashMap<String, SwitchboardSession>();
	volatile String m_loginName, m_password;
	volatile String m_initialStatus = "NLN", m_status = "FLN";	// FLN: offline
	volatile boolean m_loggedIn = false;

	public MSNMessenger(String loginName, String password)
	{
		m_loginName = loginName;
		m_password = password;
	}

	public void addMsnListener(MsnAdapter l)
	{
		m_listeners.add(l);
	}

	public void removeMsnListener(MsnAdapter l)
	{
		m_listeners.remove(l);
	}

	public void setInitialStatus(String status)
	{
		m_initialStatus = status;
	}

	/** Logs in on a connection thread, as over the network; the listeners then hear loginComplete, or loginError("911") for a bad handle or empty password. */
	public void login(String loginName, String password)
	{
		new Thread("MSN login " + loginName)
		{
			public void run()
			{
				if (loginName == null || !loginName.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password == null || password.length() == 0)
				{
					for (MsnAdapter l : m_listeners)
						l.loginError("911");
					return;
				}
				m_loginName = loginName;
				m_password = password;
				m_status = m_initialStatus;
				m_loggedIn = true;
				MsnFriend me = new MsnFriend(loginName);
				for (MsnAdapter l : m_listeners)
					l.loginComplete(me);
			}
		}.start();
	}

	/** Closes every session and goes offline; the listeners hear logoutNotify. */
	public void logout()
	{
		if (!m_loggedIn)
			return;
		for (SwitchboardSession s : new ArrayList<SwitchboardSession>(m_sessions.values()))
			s.close();
		m_loggedIn = false;
		m_status = "FLN";
		for (MsnAdapter l : m_listeners)
			l.logoutNotify();
	}

	public boolean isLoggedIn()
	{
		return m_loggedIn;
	}

	public String getMyStatus()
	{
		return m_status;
	}

	public void setMyStatus(String status) throws IOException
	{
		if (!m_loggedIn)
			throw new IOException("MSN: not logged in");
		m_status = status;
	}

	public SwitchboardSession findSwitchboardSession(String loginName)
	{
		return loginName == null ? null : m_sessions.get(loginName);
	}

	/** Opens a switchboard session with loginName; the listeners hear it started and who joined, or its abandon. */
	public void doCall(String loginName) throws IOException
	{
		if (!m_loggedIn)
			throw new IOException("MSN: not logged in");
		SwitchboardSession s = new SwitchboardSession(this, loginName);
		for (MsnAdapter l : m_listeners)
			l.switchboardSessionStarted(s);
		if (loginName == null || !loginName.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
		{
			for (MsnAdapter l : m_listeners)
				l.switchboardSessionAbandon(s, "unknown user " + loginName);
			return;
		}
		m_sessions.put(loginName, s);
		MsnFriend friend = new MsnFriend(loginName);
		for (MsnAdapter l : m_listeners)
			l.whoJoinSession(s, friend);
	}

	static void out(String text) throws IOException
	{
		standin.Output.append("msn.out", "MSN_OUT", "msn.txt", text);
	}
}
