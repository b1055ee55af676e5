// Stand-in of the MSN library's contact entry.
package rath.msnm.entity;

public class MsnFriend
{
	final String m_loginName;

	public MsnFriend(String loginName)
	{
		m_loginName = loginName;
	}

	public String getLoginName()
	{
		return m_loginName;
	}
}
