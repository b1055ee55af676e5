// Stand-in of the modem library (fax, pager, SMS): no modem here; writes what would be sent to a file (-Dnpc.modem.out, default ./modem.txt) and the console.
package QuadeFen;

public class NPC
{
	/** PIN of the SIM card: -Dnpc.sim.pin; null when not set, then any well-formed PIN opens it. */
	static String s_simPin = System.getProperty("npc.sim.pin");

	String m_fax, m_pager, m_sms;	// open devices, null while closed
	String m_station = "";

	/** Appends one line to the modem output file and prints it; false when the line can't be written. */
	static boolean out(String text)
	{
		try
		{
			standin.Output.append("npc.modem.out", "NPC_MODEM_OUT", "modem.txt", text);
			return true;
		}
		catch (Exception e)
		{
			System.err.println("modem stand-in: can't write: " + e);
			return false;
		}
	}

	/** A PIN is empty (none) or four digits not starting with 0. */
	static boolean goodPin(String pin)
	{
		return pin != null && (pin.length() == 0 || pin.matches("[1-9][0-9]{3}"));
	}

	public boolean InitFax(String device, String init, String stationId)
	{
		if (device == null || device.length() == 0)
			return false;
		m_fax = device;
		m_station = stationId == null ? "" : stationId;
		return true;
	}

	public boolean SendFax(String number, String text)
	{
		if (m_fax == null || number == null || !number.matches("[0-9+*#,() -]+"))
			return false;
		return out("FAX " + m_fax + (m_station.length() > 0 ? " from " + m_station : "") + " to " + number + ": " + text);
	}

	public void TermFax()
	{
		m_fax = null;
	}

	public boolean InitPager(String device)
	{
		if (device == null || device.length() == 0)
			return false;
		m_pager = device;
		return true;
	}

	public boolean SendPager(String number, String text)
	{
		return m_pager != null && out("PAGER " + m_pager + " to " + number + ": " + text);
	}

	public void TermPager()
	{
		m_pager = null;
	}

	/** Opens COM port nPort with the SIM PIN; 0 on success, -1 bad port, -2 PIN refused. */
	public int InitSms(int nPort, String pin, int reserved)
	{
		if (nPort <= 0)
			return -1;
		synchronized (NPC.class)
		{
			if (!goodPin(pin) || (s_simPin != null && !s_simPin.equals(pin)))
				return -2;
		}
		m_sms = "COM" + nPort;
		return 0;
	}

	public boolean SendSms(String number, String text)
	{
		if (m_sms == null || number == null || !number.matches("\\+?[0-9]+"))
			return false;
		return out("SMS " + m_sms + " to " + number + ": " + text);
	}

	/** Changes the SIM PIN: the old one must match the SIM's, the new one be well-formed. */
	public boolean ChangePinSms(String oldPin, String newPin)
	{
		synchronized (NPC.class)
		{
			if (m_sms == null || !goodPin(newPin) || (s_simPin != null && !s_simPin.equals(oldPin == null ? "" : oldPin)))
				return false;
			s_simPin = newPin;
		}
		return out("SMS " + m_sms + ": SIM PIN changed");
	}

	public void TermSms()
	{
		m_sms = null;
	}
}
