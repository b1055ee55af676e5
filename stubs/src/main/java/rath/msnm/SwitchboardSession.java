// Stand-in of the MSN library's chat session with one friend: sending writes the message out (see MSNMessenger).
package rath.msnm;

import java.io.IOException;

import rath.msnm.event.MsnAdapter;
import rath.msnm.msg.MimeMessage;

public class SwitchboardSession
{
	final MSNMessenger m_msnm;
	final String m_friend;
	boolean m_closed = false;

	SwitchboardSession(MSNMessenger msnm, String friend)
	{
		m_msnm = msnm;
		m_friend = friend;
	}

	public void sendMessage(MimeMessage msg) throws IOException
	{
		if (m_closed || !m_msnm.isLoggedIn())
			throw new IOException("MSN: session with " + m_friend + " is closed");
		MSNMessenger.out("MSN from " + m_msnm.m_loginName + " to " + m_friend + ": " + msg.getMessage());
	}

	public void close()
	{
		if (m_closed)
			return;
		m_closed = true;
		m_msnm.m_sessions.remove(m_friend, this);
		for (MsnAdapter l : m_msnm.m_listeners)
			l.switchboardSessionEnded(this);
	}
}
