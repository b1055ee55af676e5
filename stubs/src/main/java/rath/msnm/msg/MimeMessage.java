// Stand-in of the MSN library's chat message.
package rath.msnm.msg;

public class MimeMessage
{
	String m_message;
	int m_kind;
	String m_effectCode = "";

	public MimeMessage(String message)
	{
		m_message = message;
	}

	public void setKind(int kind)
	{
		m_kind = kind;
	}

	public void setEffectCode(String effectCode)
	{
		m_effectCode = effectCode;
	}

	public String getMessage()
	{
		return m_message;
	}
}
