/*
 * Runs a TCP server through which remote management clients log in, read and change the agent's
 * configuration, plugin data and ini groups, and receive pushed notifications. run() accepts
 * connections on the socket bound by initialize() and starts one daemon RequestHandler thread per
 * connection, which it first adds to the shared synchronized list m_clients. Each handler reads
 * framed packets, drops commands the session may not use, and sends one framed reply through
 * sendPackage. Events, connection changes, service status, remote-log and custom messages are
 * pushed to clients by walking m_clients. Each frame is a two-byte delimiter and a four-byte
 * little-endian total length, then a payload whose first four bytes carry the major version, minor
 * version and command code. initialize() must return true before the thread is started, because
 * run() accepts on m_socket.
 */
package com.quadefen.Jnpc;

import autoraidclass.Device;
import autoraidclass.NotifyHandler;
import autoraidclass.event.Event;
import autoraidclass.event.EventTime;

import com.quadefen.Jnpc.utl.FileConverter;
import com.quadefen.Jnpc.utl.PhoneHome;
import com.quadefen.Jnpc.utl.ServiceBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import tool.PrintfFormat;

public class ConfigUpdate extends Thread {
	static Logger log = Logger.getLogger("jnpc_log");
	/**
	 * Module names indexed by module id; setModStatus uses the id from the request directly as an
	 * index, so ids 0 to 11 follow this order.
	 */
	static String MOD[] = { "AGENT", "LOG", "SNMP", "EMAIL", "BROADCAST",
			"FAX", "PAGER", "ICQ", "MSN", "SMS", "AUTODISCOVERY", "PHONEHOME" };

	/**
	 * Two marker bytes that open every frame; processRequest discards input until it reads this
	 * pair, then treats the bytes that follow as the length field.
	 */
	byte DELIMITER_CODE[] = { (byte) 0x00FA, (byte) 0x00E0 };
	int DELIMITER_LEN = DELIMITER_CODE.length;
	/**
	 * Delimiter (2) plus little-endian length (4), so 6; the length field written by sendPackage
	 * counts these 6 bytes as well as the payload.
	 */
	int HEADER_LEN = DELIMITER_LEN + 4;
	/**
	 * Version bytes stamped on messages the server starts itself (events, status changes, custom
	 * messages); replies to requests echo the request's own version bytes instead.
	 */
	int VERSION_MAJOR = 0;
	int VERSION_MINOR = 1;
    int IPV4 = 4;
    int IPV6 = 6;
	int IP_TYPE = IPV4;
	int MULTICAST_PORT = 58631;
    /**
     * Static, so one lock is shared by every instance; deleteKeyHandler holds it while it
     * renumbers the AGENT_ADDRn keys.
     */
    public static java.lang.Object mutexAgent = new java.lang.Object();
	/**
	 * Start out empty, are loaded from the configuration in initialize() and can be replaced
	 * through the setters; loginNpc compares against whatever value is current at login time.
	 */
	String m_adminPw = "";
	String m_guestPw = "";
	ServerSocket m_socket = null;
	InetAddress iadr;
	InetAddress ladr;
	NpcMain m_mainObj = null;
	int m_port;
	/**
	 * Holds every connected RequestHandler: run() adds them and terminate() removes them. The
	 * synchronized wrapper only makes a single add or remove atomic, so code that iterates must
	 * hold the list's own lock, as the notify methods do.
	 */
	List m_clients = Collections.synchronizedList(new ArrayList());
	String m_version;
	/**
	 * Output of checkUpdateData and checkPluginUpdateData: the key and value actually stored,
	 * which can differ from the request (a recipient moved to the first free slot, a reformatted
	 * value); setCreateVar reads them after the check returns 0.
	 */
	String m_strCfgKey, m_strCfgValue;
	/**
	 * Set by doNormalClose before it closes the server socket, so that run(), when accept()
	 * throws, can tell a requested shutdown from a failure.
	 */
	boolean m_bNorClose = false;

	/**
	 * Keys whose non-empty values must pass NpcMain.isIpFormat; numbered agent keys such as
	 * AGENT_ADDR7 are reduced to AGENT_ADDR before they are compared with this list.
	 */
	String IP_FILTER[] = { "AGENT_ADDR", "SNMP_RECIPIENT", "SNMP_LOCAL_HOST",
	"LOG_SMTP", "EMAIL_SMTP_SERVER", "PHONEHOME_SMTP_SERVER" };
	/**
	 * Keys whose non-empty values must pass NpcMain.isNumberic; only checked when the key matched
	 * no IP_FILTER entry.
	 */
	String INT_FILTER[] = { "AGENT_PORT", "AGENT_CFG_UPDATE_PORT",
			"MSN_SEVERITY", "ICQ_NUMBER", "ICQ_RECIPIENT", "LOG_SEND_PERIOD",
	"SMS_COM_PORT", "SMS_SEND_PERIOD", "SMS_RETRY_TIMES",
	"AUTODISCOVERY_RESCAN_TIME", "SMS_PINCODE", "FAX_DEVICE",
	"FAX_MAXCONUT", "EMAIL_SMTP_PORT", "LOG_SMTP_PORT", "PHONEHOME_SMTP_PORT" };
	/**
	 * Keys whose non-empty values must pass isEmailFormat; only checked when the key matched
	 * neither of the other two filters.
	 */
	String MAIL_FILTER[] = { "EMAIL_SENDER_MAIL_BOX", "LOG_SENDER_MAIL_BOX",
			"LOG_RECEIVER", "PHONEHOME_SENDER_MAIL_BOX" };

	/**
	 * Daemon, so this accept thread alone does not keep the JVM running; the server socket is not
	 * created here but in initialize().
	 */
	public ConfigUpdate(NpcMain mainObj) {
		m_mainObj = mainObj;
		m_version = NpcMain.JNPC_VERSION;
		setDaemon(true);
	}
	
	public static void main (String arg[]){
		String path = "."+File.separator+"plugin";
		System.out.println(path);
		File pluginEpo = new File(path);
		if (pluginEpo.exists()) {
			try {
				Runtime.getRuntime().exec("./haha.sh 4321 1234", null, pluginEpo).waitFor();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Holds the m_clients lock for the whole loop, so a client that is slow to read delays all the
	 * others and blocks connects and disconnects. Each handler is called; sendEventNotify itself
	 * sends nothing to handlers that have not registered for events.
	 */
	void notifyClients(String strIP, int nUid, ArrayList evt_List) {
		synchronized (m_clients) {
			Iterator iter = m_clients.iterator();
			while (iter.hasNext()) {
				RequestHandler reqObj = (RequestHandler) iter.next();
				reqObj.sendEventNotify(strIP, nUid, evt_List);
			}
		}
	}

	/**
	 * Does nothing while auto-discovery is not idle. Otherwise every logged-in client, guest or
	 * root, gets a connection-state frame, and for nType 1 each one also triggers a resend of that
	 * device's notifications.
	 */
	public void connectedNotify(String strIP, int nUid, int nType) {
		log.debug("ConfigUpdate->" + strIP + ":" + nUid + ",status:" + nType);
		if (NpcMain.getAutoDiscoveryStatus() != NpcMain.AUTODISCOVERY_IDLE)
			return;

		// A copy, m_clients not held: sendConnectNotify takes every device handler's lock (reSendNotify),
		// and a handler holds its own while it forwards events to the clients (m_clients).
		{
			Iterator iter = new ArrayList(m_clients).iterator();
			while (iter.hasNext()) {
				RequestHandler reqObj = (RequestHandler) iter.next();
				// Handlers that terminate() has already marked logged out are skipped here, even
				// though they can still be in the copied list.
				if (reqObj.m_bLogined) {
					log.debug("connectedNotify ip " + strIP +", " + nUid +", " + nType);
					reqObj.sendConnectNotify(strIP, nUid, nType);
				}
			}
		}
	}

	/**
	 * Binds on all local interfaces at the port from AGENT_CFG_UPDATE_PORT. On an IOException it
	 * logs and returns false before the passwords are loaded; on success the admin password
	 * defaults to "root" and the guest password to the empty string when their keys are absent.
	 */
	public boolean initialize() {
		try {
			m_port = NpcMain.cfgHandler().LoadIntKey("AGENT_CFG_UPDATE_PORT");
			m_socket = new ServerSocket();
			m_socket.bind(new InetSocketAddress(m_port));
		} catch (IOException e) {
			NpcMain.writeLog(0, NpcMain.LOG_NONE, 0, false,
					"Configuration update socket bind error!");
			return false;
		}
		m_adminPw = m_mainObj.cfgHandler().getProperty("AGENT_ADMIN_PASSWORD",
				"root");
		m_guestPw = m_mainObj.cfgHandler().getProperty("AGENT_GUEST_PASSWORD",
		"");
		return true;
	}

	public void setAdminPassword(String pw) {
		m_adminPw = pw;
	}

	public void setGuestPassword(String pw) {
		m_guestPw = pw;
	}

	/**
	 * Frames the whole array; the same as sendPackage(os, b, 0, b.length).
	 */
	void sendPackage(OutputStream os, byte[] b) throws IOException {
		sendPackage(os, b, 0, b.length);
	}

	/**
	 * Builds [delimiter][total length, 4 bytes LE][payload] in one buffer and sends it with a
	 * single write and flush. For an 8-byte reply the length is 6 + 8 = 14, written at bytes 2 to
	 * 5 as 0E 00 00 00.
	 */
	void sendPackage(OutputStream os, byte[] b, int offset, int dataLen)
	throws IOException {
		byte[] tmp = new byte[HEADER_LEN + dataLen];
		Arrays.fill(tmp, 0, tmp.length, (byte) 0);

		System.arraycopy(DELIMITER_CODE, 0, tmp, 0, DELIMITER_LEN);
		writeInt2Byte(tmp, HEADER_LEN + dataLen, DELIMITER_LEN, 4);
		System.arraycopy(b, offset, tmp, HEADER_LEN, dataLen);

		os.write(tmp);
		os.flush();
		// The command code is read from bytes 2 and 3 of b itself, not from b[offset + 2]; every
		// caller in this class passes offset 0.
		int cmd = byte2Int(b, 2, 2);
		log.debug("Command " + cmd + " write");
	}

	/**
	 * Entry point for device events: passes the list unchanged to every connected client through
	 * notifyClients.
	 */
	public void deviceEventUpdate(String strIP, int nUid, ArrayList evt_List) {
		notifyClients(strIP, nUid, evt_List);
	}

	/**
	 * Accepts only ASCII letters, digits, '.', '_', '-' and exactly one '@'; any other character
	 * returns false at once. For example "x.y@z" passes, "x@y@z" fails on the count, and "x y@z"
	 * fails on the space.
	 */
	boolean isEmailFormat(String str) {
		byte ch;
		int snail = 0;

		if (str.indexOf("@") == -1)
			return false;

		for (int i = 0; i < str.length(); i++) {
			ch = (byte) str.charAt(i);
			// a-z A-Z 0-9 @ . _ -
			if ((ch >= 0x41 && ch <= 0x5a) || // A-Z
					(ch >= 0x61 && ch <= 0x7a) || // a-z
					(ch >= 0x30 && ch <= 0x39) || // 0-9
					(ch == 0x2e) || // .
					(ch == 0x5f) || // _
					(ch == 0x2d)) { // -
				;
			} else if (ch == 0x40) { // @
				snail++;
			} else {
				return false;
			}
		}

		// The early indexOf test only rules out zero '@'; this count also rejects two or more.
		if (snail != 1)
			return false;

		return true;
	}

	/**
	 * Little-endian: startPosition holds the least significant byte. Bytes {0x34, 0x12} give
	 * 0x1234 = 4660; with numBytes 4 and a top byte of 0x80 or more the int result is negative.
	 */
	int byte2Int(byte[] b, int startPosition/* LSB */, int numBytes) {
		int result = 0;
		int shift = 0;

		for (int i = startPosition; i < startPosition + numBytes; i++) {
			result += (b[i] & 0xff) << shift * 8;
			shift++;
		}

		return result;
	}

	/**
	 * Inverse of byte2Int: writes the low len bytes of value, least significant first, and
	 * silently drops higher bytes. For value 0x12345 and len 2 it writes 45 23 and the 0x1 is
	 * lost.
	 */
	void writeInt2Byte(byte[] b, int value, int offset, int len) {
		int shift = 0;

		for (int i = offset; i < (offset + len); i++) {
			b[i] = (byte) ((value >> (shift * 8)) & 0xff);
			shift++;
		}
	}

	/**
	 * Long overload for fields wider than four bytes, such as the 8-byte timestamp in remote-log
	 * notifications and the 8-byte error mask in setEncrypt.
	 */
	void writeInt2Byte(byte[] b, long value, int offset, int len) {
		int shift = 0;

		for (int i = offset; i < (offset + len); i++) {
			b[i] = (byte) ((value >> (shift * 8)) & 0xff);
			shift++;
		}
	}


	/**
	 * Validates one key/value from a version 0.1 client and, when every check passes, stores it
	 * with setCfgVariable and returns 0. The key must contain '_': the part before it is the
	 * module prefix and the rest is tmp. Results: -1 for a malformed key or recipient number, 4
	 * for a bad value, 1 for a duplicate recipient address, 3 for a duplicate agent address,
	 * otherwise the first non-zero code from totalServiceOfflineCheckProc or ConfigCheck.
	 */
	int checkUpdateData(String key, String value) {
		boolean found = false;
		int pos = key.indexOf("_");
		String prop, tmp, tmp2;
		String checking_key = key, checking_value = value;

		if (pos == -1)
			return -1;

		prop = key.substring(0, pos);
		tmp = key.substring(pos + 1);

		m_strCfgKey = key;
		m_strCfgValue = value;

		// <prefix>_ENABLED accepts exactly "Enable" or "Disable", case included.
		if (key.compareTo(prop + "_ENABLED") == 0) {
			if ((value.compareTo("Enable") != 0)
			&& (value.compareTo("Disable") != 0))
				return 4;
		} else if (key.compareTo(prop + "_SEVERITY") == 0) {
			// <prefix>_SEVERITY must parse as an integer from 1 to 3; text that does not parse
			// also returns 4.
			try {
				int severity = Integer.parseInt(value);
				if ((severity < 1) || (severity > 3))
					return 4;
			} catch (NumberFormatException nfe) {
				return 4;
			}
		}

		// recipient value carries a trailing ",severity" (none: severity 0, as ServiceBase reads it)
		else if (tmp.regionMatches(0, "RECIPIENT", 0, 9)) {

			// Only the address part before the last comma is format-checked, so "ip,2" is checked
			// as "ip", and a value with no comma is checked whole.
			pos = value.lastIndexOf(",");

			// Drops the slot number from the key so it can match the filters: SNMP_RECIPIENT3
			// becomes SNMP_RECIPIENT, which is an IP_FILTER entry.
			checking_key = prop + "_" + tmp.substring(0, 9);
			checking_value = (pos < 0) ? value : value.substring(0, pos);
		}

		// ip address check
		for (int j = 0; j < IP_FILTER.length; j++) {
			// The regex reduces any AGENT_ADDRn to AGENT_ADDR; an empty value skips the format
			// test but still counts as a match.
			if (checking_key.replaceFirst("^AGENT_ADDR\\d+$", "AGENT_ADDR").compareTo(IP_FILTER[j]) == 0) {

				if (checking_value.length() != 0)
				if (!NpcMain.isIpFormat(checking_value))
					return 4;
				found = true;
				break;
			}
		}

		// The three filters are tried in order and a key matches at most one, so found stops the
		// later loops; keys in no filter get no format check here.
		if (!found) {
			for (int j = 0; j < INT_FILTER.length; j++) {
				if (checking_key.compareTo(INT_FILTER[j]) == 0) {
					if (checking_value.length() != 0)
					if (!NpcMain.isNumberic(checking_value))
						return 4;
					found = true;
					break;
				}
			}
		}

		if (!found) {
			for (int j = 0; j < MAIL_FILTER.length; j++) {
				if (checking_key.compareTo(MAIL_FILTER[j]) == 0) {
					if (checking_value.length() != 0)
					if (!isEmailFormat(checking_value))
						return 4;
					found = true;
					break;
				}
			}
		}

		if (tmp.regionMatches(0, "RECIPIENT", 0, 9)) { // recipient

			int recipient_cnt;
			String recipient_key, recipient_value;

			// Any recipient key reaches the parse; when nothing follows RECIPIENT,
			// tmp.substring(9) is empty, parseInt fails and the method returns -1.
			if (key.length() > 9) {

				try {
					// The number after RECIPIENT is the requested slot; slots 1 to that number are
					// scanned.
					recipient_cnt = Integer.parseInt(tmp.substring(9));
				} catch (NumberFormatException nfe) {
					NpcMain.writeLog(0, NpcMain.LOG_NONE, 0, false, "Recipient number error");
					return -1;
				}

				for (int j = 1; j <= recipient_cnt; j++) {
					recipient_key = prop + "_RECIPIENT" + j;

					recipient_value = m_mainObj.cfgHandler().getProperty(
							recipient_key);
					// The first empty slot at or below the requested one takes the value, so the
					// list stays without gaps. Asking for SNMP_RECIPIENT5 when only slots 1 and 2
					// exist stores into SNMP_RECIPIENT3.
					if (recipient_value == null) {
						m_strCfgKey = recipient_key;
						m_strCfgValue = value;
						break;
					}

					// The slot being overwritten is skipped, so a value is not rejected as a
					// duplicate of itself.
					if (recipient_key.compareTo(key) == 0) // overwrite
						// previous
						continue;

					// Compares only the address parts before the first comma; the same address in
					// another slot below the requested one returns 1.
					tmp = recipient_value.split(",")[0];
					tmp2 = value.split(",")[0];
					if (tmp.equals(tmp2))
						return 1;
				}
			}
		}

		// reject duplicate agent address
		if (key.startsWith("AGENT_ADDR")) {

			// Walks AGENT_ADDR1, AGENT_ADDR2, ... up to the first missing key and returns 3 when a
			// different slot holds exactly the same string as the new value.
			int cnt = 1;
			while (true) {

				tmp = "AGENT_ADDR" + cnt;
				tmp2 = m_mainObj.cfgHandler().getProperty(tmp);
				if (tmp2 == null)
					break;

				if ((tmp2.compareTo(value) == 0) && (key.compareTo(tmp) != 0)) {
					return 3;
				}

				cnt++;
			}
		}

		int ret;
		// The old value is read before anything is stored, so both checks below can compare old
		// and new.
		tmp2 = m_mainObj.cfgHandler().getProperty(key);
		// A non-zero result stops here and is sent to the client unchanged as the status, so those
		// codes belong to the reply as well.
		if ((ret = ServiceBase.totalServiceOfflineCheckProc(key, value, tmp2)) != 0) {
			return ret;
		}
		
		if ((ret = m_mainObj.ConfigCheck(key, value, tmp2)) != 0) {
			return ret;
		}

		// Stores the key and value chosen above, which can be the redirected recipient slot rather
		// than the key that was sent.
		m_mainObj.setCfgVariable(m_strCfgKey, m_strCfgValue);
		return 0;
	}

	/**
	 * Variant used for clients of version 0.2. Recipient values arrive as \r-separated fields and
	 * are always appended at the first free slot; agent addresses are compared as resolved
	 * InetAddress values and go to the first free AGENT_ADDRn; agent keys skip the offline check
	 * and ConfigCheck. The major and minor arguments are not read.
	 */
	int checkUpdateData(byte major, byte minor, String key, String value) {
		boolean found = false;
		int pos = key.indexOf("_");
		String prop, tmp, tmp2;
		String checking_value;

		if (pos == -1)
			return -1;

		prop = key.substring(0, pos);
		tmp = key.substring(pos + 1);

		m_strCfgKey = key;
		m_strCfgValue = value;
		checking_value = value;
		if (key.compareTo(prop + "_ENABLED") == 0) {
			if ((value.compareTo("Enable") != 0)
			&& (value.compareTo("Disable") != 0))
				return 4;
		} else if (key.compareTo(prop + "_SEVERITY") == 0) {
			try {
				int severity = Integer.parseInt(value);
				if ((severity < 1) || (severity > 3))
					return 4;
			} catch (NumberFormatException nfe) {
				return 4;
			}
		}

		else if (tmp.startsWith("RECIPIENT")) {
			// For a value shaped "ip\rcommunity\rrole" the first split keeps the address; an
			// address contains no lowercase 'r', so the second split leaves it as it is.
			checking_value = value.split("\r")[0]; // recipient\rseverity
			checking_value = checking_value.split("r")[0]; // remove "ro",
			// "rw"
		}

		// ip address check
		for (int j = 0; j < IP_FILTER.length; j++) {
			// The key is matched as sent, so a numbered key such as SNMP_RECIPIENT3 equals no
			// filter entry; only an unnumbered recipient key is checked as an IP here.
			if (key.replaceFirst("^AGENT_ADDR\\d+$", "AGENT_ADDR").compareTo(IP_FILTER[j]) == 0) {

				if (checking_value.length() != 0)
				if (!NpcMain.isIpFormat(checking_value))
					return 4;
				found = true;
				break;
			}
		}

		if (!found) {
			for (int j = 0; j < INT_FILTER.length; j++) {
				if (key.compareTo(INT_FILTER[j]) == 0) {
					if (checking_value.length() != 0)
					if (!NpcMain.isNumberic(checking_value))
						return 4;
					found = true;
					break;
				}
			}
		}

		if (!found) {
			for (int j = 0; j < MAIL_FILTER.length; j++) {
				if (key.compareTo(MAIL_FILTER[j]) == 0) {
					if (checking_value.length() != 0)
					if (!isEmailFormat(checking_value))
						return 4;
					found = true;
					break;
				}
			}
		}

		// recipient
		if (tmp.startsWith("RECIPIENT")) {

			String recipient_key, recipient_value;
			int cnt = 1;
			// Counts up from slot 1 to the first prefix_RECIPIENTn that does not exist.
			while (true) {
				recipient_key = prop + "_RECIPIENT" + cnt;
				recipient_value = m_mainObj.cfgHandler().getProperty(
						recipient_key);
				if (recipient_value == null)
					break;

				cnt++;
			}

			// The slot number in the request is ignored; the recipient always goes to the first
			// free slot.
			m_strCfgKey = recipient_key;

			// Stores "ip,community" and drops the role: "ip\rpublic\rrw" is saved as "ip,public".
			// The value needs at least two \r-separated fields.
			String[] aryTmp = value.split("\r"); // ip, community, role
			m_strCfgValue = aryTmp[0] + "," + aryTmp[1];

		}

		// reject duplicate agent address
		if (key.startsWith("AGENT_ADDR")) {

			// Each stored address and the new one are resolved with InetAddress.getByName, so two
			// spellings of one IPv6 address count as equal; a name that cannot be resolved returns
			// 4.
			InetAddress addr = null;
			InetAddress m_addr = null;
			int cnt = 1;
			while (true) {

				tmp = "AGENT_ADDR" + cnt;
				tmp2 = m_mainObj.cfgHandler().getProperty(tmp);
				if (tmp2 == null) {
					// The new address always goes to the first free AGENT_ADDRn, whatever number
					// was sent.
					m_strCfgKey = tmp;
					break;
				}

				try {
					addr = InetAddress.getByName(tmp2);
					m_addr = InetAddress.getByName(value);
				} catch (UnknownHostException e) {
					e.printStackTrace();
					return 4;
				}

				if (addr.equals(m_addr)) {
					return 3;
				}
				cnt++;
			}
		} else {

			// Only keys other than agent addresses pass through the offline check and ConfigCheck,
			// each getting the stored old value.
			int ret;

			tmp = m_mainObj.cfgHandler().getProperty(key); // old value

			if ((ret = ServiceBase.totalServiceOfflineCheckProc(key, value, tmp)) != 0) {
				return ret;
			}
			
			if ((ret = m_mainObj.ConfigCheck(key, value, tmp)) != 0) {
				return ret;
			}
		}

		m_mainObj.setCfgVariable(m_strCfgKey, m_strCfgValue);
		return 0;
	}

	/**
	 * Checks a plugin key shaped "<prefix>_<name>,<TYPE>": TYPE IP, NUMBER or MAIL picks the
	 * format test, and any other type is accepted as it is. The key must contain a comma after its
	 * underscore. An empty value returns 0 at once without touching m_strCfgKey or m_strCfgValue.
	 */
	int checkPluginUpdateData(String key, String value) {

		int pos = key.indexOf("_");
		String prefix, data_type, tmp;

		if (pos == -1)
			return -1;

		prefix = key.substring(0, pos);
		tmp = key.substring(pos + 1);
		pos = tmp.indexOf(",");

		data_type = tmp.substring(pos + 1);
		tmp = tmp.substring(0, pos);
		if (value.length() == 0) // to delete plugin variable
			return 0;

		if (data_type.equals("IP")) {
			if (!NpcMain.isIpFormat(value)) {
				return 4;
			}
		} else if (data_type.equals("NUMBER")) {
			if (!NpcMain.isNumberic(value)) {
				return 4;
			}
		} else if (data_type.equals("MAIL")) {
			if (!isEmailFormat(value)) {
				return 4;
			}
		}
		m_strCfgKey = key;
		m_strCfgValue = value;

		return 0;
	}

	/**
	 * Deletes a key and keeps numbered lists without gaps, then saves. A key with no '_' is simply
	 * removed; other keys must start with AGENT_ or with a prefix in SERVICE_NAME, or it returns
	 * false. For recipient and AGENT_ADDR keys the later entries move down one slot. For any other
	 * accepted key nothing is removed here; it only saves and returns true.
	 */
	private boolean deleteKeyHandler(String key) {

		String prefix, tmp;
		boolean found = false;

		int pos = key.indexOf("_");
		if (pos == -1) {

			if (m_mainObj.cfgHandler().remove(key) == null) {
				NpcMain.writeLog(0, NpcMain.LOG_NONE, 0, false, "Not find delete variable: "
						+ key);
				return false;
			}

			log.debug("Delete variable: " + key);
			m_mainObj.saveCfg2BinFile();
			return true;
		}

		prefix = key.substring(0, pos);
		tmp = key.substring(pos + 1);

		if (key.startsWith("AGENT_")) // AGENT_ADDR1
			found = true;
		else {
			for (int j = 0; j < m_mainObj.SERVICE_NAME.length; j++) {
				if (m_mainObj.SERVICE_NAME[j].compareTo(prefix) == 0) {
					found = true;
					break;
				}
			}
		}

		if (!found)
			return false;

		// Recipient keys and AGENT_ADDRn keys are the numbered lists that need renumbering.
		if (tmp.regionMatches(0, "RECIPIENT", 0, 9)
		|| key.regionMatches(0, "AGENT_ADDR", 0, 10)) { // recipient or
			// agent_addr

			int recipient_cnt;
			String recipient_key, recipient_value;

			try {

				if (key.regionMatches(0, "AGENT_ADDR", 0, 10)) {
					// AGENT_ADDR3 gives slot 3 and base name AGENT_ADDR; the recipient branch
					// below turns SNMP_RECIPIENT3 into slot 3 and base SNMP_RECIPIENT.
					recipient_cnt = Integer.parseInt(key.substring(10));
					recipient_key = key.substring(0, 10);
				} else {
					recipient_cnt = Integer.parseInt(tmp.substring(9));
					recipient_key = prefix + "_" + tmp.substring(0, 9);
				}

			} catch (NumberFormatException nfe) {
				NpcMain.writeLog(0, NpcMain.LOG_NONE, 0, false,
				"Recipient number error, delete key abort");
				return false;
			}

			if (key.regionMatches(0, "AGENT_ADDR", 0, 10)) {

				// Every agent address is copied, then each slot from the deleted one on is removed
				// and the later values are written back one lower. With A,B,C,D deleting slot 2:
				// slot 2 removed; slot 3 removed and slot 2 = C; slot 4 removed and slot 3 = D,
				// leaving A,C,D.
				synchronized(mutexAgent) {
					int i = 0;
					ArrayList backup = new ArrayList();
					while (true) {
						recipient_value = m_mainObj.cfgHandler().getProperty(
								recipient_key + (i + 1));
						if (recipient_value == null)
							break;
						backup.add(recipient_value);
						i++;
					}
					// A slot past the end of the list returns false before any key is changed.
					if (backup.size() < recipient_cnt) {
						return false;
					}

					int unReIndex = recipient_cnt - 1;

					int index = recipient_cnt;
					for (int p = unReIndex; p < backup.size(); p++) {
						m_mainObj.cfgHandler().remove(recipient_key + (p + 1));
						if (p == unReIndex) {
							continue;// the deleted key itself is not re-added
						}
						m_mainObj.cfgHandler().setProperty(recipient_key + (index++), (String) backup.get(p));
					}
				}

				log.debug("Delete variable: " + key);
			} else {

				// Recipient entries are split into address and severity before shifting; a missing
				// or empty severity becomes 0, and a non-numeric one returns false before any key
				// is changed.
				ArrayList recipients = new ArrayList();
				ArrayList recipientsSeverity = new ArrayList();
				int idx = 0;
				while (true) {

					recipient_value = m_mainObj.cfgHandler().getProperty(
							recipient_key + (idx + 1));
					if (recipient_value == null)
						break;

					pos = recipient_value.lastIndexOf(",");
					if (pos == -1) {
						recipientsSeverity.add(new Integer("0"));
						recipients.add(recipient_value);
					} else {
						tmp = recipient_value.substring(pos + 1);
						if (tmp.length() == 0)
							recipientsSeverity.add(new Integer("0"));
						else {
							try {
								recipientsSeverity.add(new Integer(tmp));
							} catch (NumberFormatException nfe) {
								// The logged index is zero-based, one less than the slot number in
								// the key.
								NpcMain.writeLog(0, NpcMain.LOG_NONE, 0, false, prefix
								+ ": recipient" + idx
								+ " severity type error");
								return false;
							}
						}
						recipients.add(recipient_value.substring(0, pos));
					}

					idx++;
				}

				if (recipients.size() < recipient_cnt) {
					return false;
				}

				int unReIndex = recipient_cnt - 1;

				int index = recipient_cnt;
				for (int i = unReIndex; i < recipients.size(); i++) {
					m_mainObj.cfgHandler().remove(recipient_key + (i + 1));
					if (i == unReIndex) {
						continue;
					}
					// Entries written back always carry ",severity", so a shifted entry stored as
					// "ip" becomes "ip,0".
					recipient_value = recipients.get(i) + "," + recipientsSeverity.get(i);
					m_mainObj.cfgHandler().setProperty(recipient_key + (index++), recipient_value);
				}

				recipients.clear();
				recipientsSeverity.clear();
				recipients = null;
				recipientsSeverity = null;

				log.debug("Delete variable: " + key);
			}

		}

		// Reached by every path that returns true except a key without '_', which saved above.
		m_mainObj.saveCfg2BinFile();
		return true;
	}

	/**
	 * Deletes one key for version 0.1. Request: key length at bytes 8-9, key from 12; the token at
	 * 4-7 is read but not used. The old value is taken before deletion and passed to ConfigUpdate
	 * with an empty new value. Reply status at 4-5: 0 deleted, 1 refused, 0xfffe other versions.
	 * An empty key returns -1 with no reply, which ends the connection.
	 */
	int deleteVar(RequestHandler req, byte[] in) {
		int token = byte2Int(in, 4, 4);
		int length = byte2Int(in, 8, 2);
		byte[] out = new byte[8];
		String s = "";
		boolean retValue = true;
		out[0] = in[0];
		out[1] = in[1];
		writeInt2Byte(out, Command.CMD_DEL_VAR, 2, 2);

		if ((in[0] == 0) && (in[1] == 1)) { // delete key-value

			if (length > 0) {
				s = new String(in, 12, length);
				String old_val = m_mainObj.cfgHandler().getProperty(s);
				if (deleteKeyHandler(s)) {
					m_mainObj.ConfigUpdate(s, "", old_val);
				} else {
					retValue = false;
				}

				try {
					if (retValue)		// delete key-value successful
						writeInt2Byte(out, 0x0000, 4, 2);
					else 				// delete key-value fail
						writeInt2Byte(out, 0x0001, 4, 2);
					sendPackage(req.output, out);
				} catch (Exception e) {
					return -1;
				}
				return 1;
			}
			return -1;
		} else { // unsupported
			writeInt2Byte(out, 0xfffe, 4, 2);
			try {
				sendPackage(req.output, out);
				return 1;
			} catch (Exception e) {
				return -1;
			}
		}
	}

	/**
	 * Sends the change to each logged-in ROOT client while holding the list lock. With redundancy
	 * on it then sets or clears bit id of m_redCurStatus and saves it as decimal text: for id 3
	 * and status 1 the mask is 8, the bit is subtracted if already set and then added, so it ends
	 * up set exactly once.
	 */
	public void serviceStatusChangeNotify(int id, int serviceStatus,
	String reason) {
		int mask;

		synchronized (m_clients) {

			Iterator iter = m_clients.iterator();

			while (iter.hasNext()) {
				ConfigUpdate.RequestHandler reqObj = (ConfigUpdate.RequestHandler) iter
				.next();

				if (reqObj.m_bLogined) {
					if (reqObj.m_userType == reqObj.ROOT) {
						reqObj.sendServiceStatusChangeNotify(id, serviceStatus,
						reason);
						log.error("Sent MODE:"+id+" serviceStatusChangeNotify");
					}
				}
			}
		}

		if (m_mainObj.m_bRedundantEnable){
			// 1 << 0 is also 1, so both branches give the same mask for id 0.
			if (id == 0){
				mask = 1;
			}
			else{
				mask = 1 << id;
			}
			
			// Subtracting only when the bit is set, then adding only for status 1, works as
			// clear-then-set and never carries into a neighbouring bit.
			if ((m_mainObj.m_redCurStatus & mask) == mask){
				m_mainObj.m_redCurStatus -= mask;
			}
			
			if (serviceStatus == 1){
				m_mainObj.m_redCurStatus += mask;
			}
			try {
				m_mainObj.saveKeyValueAndSaveCfg2BinFile("REDUNDANCY_MOD_CURRENT_STATUS",
		                Integer.toString(m_mainObj.m_redCurStatus));
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}

	/**
	 * Only logged-in ROOT clients that set the remote-log bit (0x08) at a version 0.2 login
	 * receive these messages.
	 */
	public void remoteLogNotify(int mod, int serverMode, int devUid, String message) {

		synchronized (m_clients) {
			for (Iterator iter = m_clients.iterator(); iter.hasNext();) {
				RequestHandler reqObj = (RequestHandler) iter.next();
				if (!reqObj.m_bLogined || reqObj.m_userType != reqObj.ROOT || !reqObj.remoteLogNotify) {
					continue; 
				}
				reqObj.sendRemoteLogNotify(mod, serverMode, devUid, message);
			}
		}
	}

	/**
	 * Builds one custom message (category at bytes 4-5, data length at 8-9, data from 10) and
	 * sends it. With a null slotIP it goes to every client that passes the filters below;
	 * otherwise only to clients whose remote address string equals slotIP. Send errors are caught
	 * per client, so one failure does not stop the rest.
	 */
	public void sendServerCustomNotifyMsg (String slotIP, int category, int type, byte[] data, int flag) {
		int dataLen = data == null ? 0 : data.length;
		byte[] tmp = new byte[10+dataLen];
		
		Arrays.fill(tmp, (byte) 0);
		tmp[0] = (byte) VERSION_MAJOR;
		tmp[1] = (byte) VERSION_MINOR;
		writeInt2Byte(tmp, Command.CMD_SERVICE_CUSTOM_NOTIFY_MSG, 2, 2);
		writeInt2Byte(tmp, category, 4, 2);
		writeInt2Byte(tmp, type, 6, 4);
		writeInt2Byte(tmp, dataLen, 8, 2);
		if (dataLen > 0)
			System.arraycopy(data, 0, tmp, 10, dataLen);
		
		if (slotIP == null) {
			synchronized (m_clients) {
				for (Iterator iter = m_clients.iterator(); iter.hasNext();) {
					RequestHandler reqObj = (RequestHandler) iter.next();
					
					// For category 2, flag bit 0 selects the audience: with the bit set, types 1
					// and 2 reach only IPv6-capable clients; with it clear, type 1 reaches only
					// clients without IPv6 and type 2 reaches every client. Category 4 reaches
					// only clients that announced health check (0x10) at login.
					if ((category == 2) && ((type == 1) || (type == 2)) && (reqObj.supportIpv6 == false) && ((flag & 1) > 0)) {
						log.debug("Cleint " + reqObj.m_strIP + " not support IPv6, skip to send " + category + " " + type + " device information...");
						continue;
					}
					
					// IP Compatible issue 
					if (((category == 2) && (type == 1) && (reqObj.supportIpv6 && ((flag & 1) == 0))) || ((category == 4) && (!reqObj.healthCheck))) {
						continue;
					}
					
					try {
						sendPackage(reqObj.output, tmp);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} 
		else {
			synchronized (m_clients) {
				for (Iterator iter = m_clients.iterator(); iter.hasNext();) {
					RequestHandler reqObj = (RequestHandler) iter.next();
					
					if ((reqObj.m_strIP).equals(slotIP)) {
						try {
							sendPackage(reqObj.output, tmp);
						} catch (Exception ex) {
						}
					}
				}
			}
		}
	}
	
	@SuppressWarnings("unused")
	int handleRecvedServerCustomNotifyMessage(RequestHandler req, byte[] in) {
		int category = byte2Int(in, 8, 2);
		int dataLen = byte2Int(in, 10, 2);
		int slot_ipLen = byte2Int(in, 12, 2);
		String dataStr = slot_ipLen > 0 ? new String(in, 10, slot_ipLen) : "";
		
		// In this version, NOT support server-side to client request.
		return 1;
	}
	
	/**
	 * Sets one key for versions 0.1 and 0.2. Request: token at 4-7, key length at 8-9, value
	 * length at 12-13, key from 16 and value right after it. Tokens below 12 go through
	 * checkUpdateData and then ConfigUpdate; other tokens only through checkPluginUpdateData. A
	 * non-zero check result is sent as the status and nothing is saved.
	 */
	int setCreateVar(RequestHandler req, byte[] in) {
		byte major = in[0];
		byte minor = in[1];
		int token = byte2Int(in, 4, 4);

		int length = byte2Int(in, 8, 2);
		int value_len = byte2Int(in, 12, 2);
		String s = "", value = "";
		boolean retValue = true;

		if (length > 0)
			s = new String(in, 16, length);

		byte[] out = new byte[8];
		out[0] = major;
		out[1] = minor;
		writeInt2Byte(out, Command.CMD_SET_CREATE_VAR_VALUE, 2, 2);

		if ((in[0] == 0) && ((in[1] == 1) || (in[1] == 2))) { // set key-value

			String old_value = "";

			if (value_len > 0) {
				value = new String(in, 16 + length, value_len);
			}

			String[] aryTmp;
			// Version 0.1 sends only the new value, so the old one is read from the stored
			// configuration.
			if (minor == 1) { // IPv4
				old_value = m_mainObj.cfgHandler().getProperty(s);
			} else if (minor >= 2) { // IPv6
				if (value_len > 0) {
					aryTmp = value.split("\n"); // old value is the first line
					old_value = aryTmp[0];
					value = aryTmp[1];
				}
			}

			if (token < 12) {
				int err;
				if (minor >= 2)
					err = checkUpdateData(major, minor, s, value);
				else
					err = checkUpdateData(s, value);

				if (err != 0) {
					retValue = false;
					writeInt2Byte(out, err, 4, 2);
					try {
						sendPackage(req.output, out);
						return 1;
					} catch (Exception e) {
						return -1;
					}
				}
			} else {

				int err;

				if ((err = checkPluginUpdateData(s, value)) != 0) {
					retValue = false;

					writeInt2Byte(out, err, 4, 2);
					try {
						sendPackage(req.output, out);
						return 1;
					} catch (Exception e) {
						return -1;
					}
				}
			}

			// Writes the whole configuration to its file; for module keys checkUpdateData has
			// already stored the value in memory.
			m_mainObj.saveCfg2BinFile();

			// ConfigUpdate gets the stored key and value, which can be a redirected slot; with an
			// empty value it gets the key as sent and an empty value, which is how an entry is
			// deleted.
			if (token < 12) { // controller service
				if (value_len != 0)
					m_mainObj.ConfigUpdate(m_strCfgKey, m_strCfgValue, old_value);
				else
					// delete variable
					m_mainObj.ConfigUpdate(s, "", old_value);

			}

			try {
				sendPackage(req.output, out);
				return 1;
			} catch (Exception e) {
				return -1;
			}
		} else { // unsupported
			writeInt2Byte(out, 0xfffe, 4, 2);
			try {
				sendPackage(req.output, out);
				return 1;
			} catch (Exception e) {
				return -1;
			}
		}
	}

	/**
	 * The flag is set before close(), so when accept() throws in run() the catch already sees a
	 * requested shutdown.
	 */
	void doNormalClose() {
		m_bNorClose = true;
		try {
			m_socket.close();
		} catch (IOException e) {
		}
		m_socket = null;
	}

	/**
	 * Closes every client socket and then the server socket while holding the list lock; each
	 * handler's blocked read then fails and its terminate() waits for this lock before removing
	 * itself.
	 */
	public void cleanup() {
		synchronized (m_clients) {
			Iterator iter = m_clients.iterator();
			while (iter.hasNext()) {
				RequestHandler reqObj = (RequestHandler) iter.next();
				reqObj.doNormalCloseSocket();
			}
			doNormalClose();
		}
	}

	/**
	 * Accept loop: each socket is wrapped, added to m_clients before its thread starts, and run on
	 * a daemon thread named after the client address. The 100 ms sleep caps accepts at about ten a
	 * second. Any exception from accept() ends the loop; m_bNorClose decides whether it is only
	 * logged as a requested shutdown or also printed and written to the log.
	 */
	public void run() {
		Socket clientSock = null;
		RequestHandler reqObj = null;
		Thread thread = null;

		try {
			while (!Thread.currentThread().isInterrupted()) {
				clientSock = m_socket.accept();
				log.debug("New connection accepted "
						+ clientSock.getInetAddress() + ":"
						+ clientSock.getPort());

				try {
					// If the constructor cannot get the socket streams, the connection is logged
					// and dropped and the loop goes on accepting.
					reqObj = new RequestHandler(clientSock);
					log.debug("m_clients.add(request)");
					m_clients.add(reqObj);
					thread = new Thread(reqObj, "Client " + reqObj.m_strIP);
					thread.setDaemon(true);
					thread.start();
					log.debug("RequestHandler thread " + reqObj + "start");
				} catch (Exception e) {
					log.debug("", e);
				}
				sleep(100);
			}
		} catch (Exception exc) {
			if (m_bNorClose) {
				log.debug("ConfigUpdate: Received cleanup() request, close IO");
				return;
			}
			exc.printStackTrace();
			NpcMain.writeLog(0, NpcMain.LOG_NONE, 0, false, exc.toString());
		}
	}

	/**
	 * State and command handlers for one connection, run on its own thread. processRequest loops
	 * until logout, a -1 result or an I/O error; run() then calls terminate(), which closes the
	 * socket and removes the handler from m_clients.
	 */
	class RequestHandler implements Runnable {
		int MAX_LOGIN_COUNT = 3;
		/**
		 * Values of m_userType; it stays -1 until a login is granted.
		 */
		int GUEST = 0, ROOT = 1;
		/**
		 * Arrays.binarySearch gives undefined results on an unsorted array, so a new code must be
		 * inserted in ascending order.
		 */
		int ROOT_CMDS[] = { 7, 8, 10, 12, 13, 18, 0x20, 0x21, 0x30, 0x31, 0x51, 0x52, 0x53, 0x54, 0x57, 0x61, 0x62, 0x63, 0x64, 0x65 }; // sorted: settings reads (they hold the passwords) and changes
		NotifyHandler m_notifyThrd = null;
		int m_loginCount = 0;
		int m_userType = -1;
		/**
		 * Size of the receive buffer and of several reply buffers; an incoming frame, header
		 * included, has to fit in it.
		 */
		int MAX_RCV = 102400;
		/**
		 * Set only when loginNpc grants a session, cleared by logout and terminate; processRequest
		 * and the notify methods check it.
		 */
		boolean m_bLogined = false;
		/**
		 * Set by eventRegistry; until then sendEventNotify sends this client no events.
		 */
		boolean m_bnotify = false;
		boolean m_bNorClose = false;
		Socket socket; // for client socket info
		InputStream input; // for client input
		OutputStream output; // for client output
		String m_strIP;
		String version = "";
		/**
		 * Capability flags from a version 0.2 login (bits 0x01, 0x08, 0x10); they stay false for
		 * version 0.1 clients.
		 */
		boolean supportIpv6 = false;
		boolean remoteLogNotify = false;
		private boolean healthCheck = false;
		

		/**
		 * The remote address string kept here names the thread and is what
		 * sendServerCustomNotifyMsg compares slotIP with.
		 */
		RequestHandler(Socket socket) throws Exception {
			this.socket = socket;
			m_strIP = socket.getInetAddress().getHostAddress();
			input = socket.getInputStream();
			output = socket.getOutputStream();
		}

		public boolean isSupportIPv6() {
			return supportIpv6;
		}

		public boolean isSupportRLN() {
			return remoteLogNotify;
		}

		public String getVersion() {
			return version;
		}
		
		void doNormalCloseSocket() {
			m_bNorClose = true;
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		public void run() {
			try {
				log.debug("RequestHandler run()...");
				processRequest();
			} catch (Exception ex) { // any failure of a command still ends the client cleanly
				log.debug("ConfigUpdate IOException");
				if (m_bNorClose) {
					log.debug("ConfigUpdate.RequestHandler: Normal close socket");
				}
				log.debug("", ex);
			}
			// terminate() already removes the handler by matching its socket; this remove uses
			// object identity and changes nothing if that already happened.
			terminate();
			m_clients.remove(this);
		}

		/**
		 * InputStream.read may return fewer bytes than asked, so it loops until exactly rLen bytes
		 * are in place; end of stream (-1) becomes an IOException that ends the connection. An
		 * rLen of 0 returns 0 at once.
		 */
		int readStream(InputStream is, byte[] buf, int offset, int rLen)
		throws IOException {
			int readLenTotal = 0; // readLenTotal should be = rLen
			int ret, nextOffset = offset;

			try {
				while (readLenTotal != rLen) {
					ret = is.read(buf, nextOffset, rLen - readLenTotal);
					if (ret == -1) { // network error
						throw new IOException("readStream return -1");
					}

					readLenTotal += ret;
					nextOffset = nextOffset + ret;
				}
				return readLenTotal;
			} catch (IOException ex) {
				throw ex;
			}
		}

		private void processRequest() throws IOException {
			int cmd, ret = 0, len, readLen;
			byte[] bufRcv = new byte[MAX_RCV];

			byte[] aryIn;

			while (true) {
				try { // get whole packet first
					Arrays.fill(bufRcv,0, bufRcv.length-1, (byte) 0);
					
					// find DELIMITER_CODE first
					while (true) {
						// Reads two bytes at a time into the start of the buffer and keeps going
						// until a pair equals the delimiter, discarding everything else.
						readLen = 0;
						readLen += readStream(input, bufRcv, 0,
						DELIMITER_CODE.length);
						if (bufRcv[0] == DELIMITER_CODE[0]
						    && bufRcv[1] == DELIMITER_CODE[1])
							break;
					}

					// get remainder of the header
					readLen += readStream(input, bufRcv, readLen, HEADER_LEN
					- readLen);

					// get the total packet size of this packet
					len = byte2Int(bufRcv, DELIMITER_LEN, 4);
					// get the rest of this packet
					try {

						// len counts the header, so len - 6 payload bytes remain: a 14-byte frame
						// carries 8.
						readLen += readStream(input, bufRcv, readLen, len
						- readLen);
					} catch (IOException ex) {
						log.error("processRequest(): " + ex.getMessage() + " Exception cmd "+byte2Int(bufRcv, HEADER_LEN+2, 2)+", length is "+len);
						throw ex;
					}
				} catch (IOException ex) {
					ex.printStackTrace();
					throw ex;
				}

				// get the packet without its header (aryIn)
				aryIn = new byte[readLen - HEADER_LEN];
				// aryIn holds only the payload, so the handlers address bytes 0-1 as version and
				// 2-3 as command.
				System.arraycopy(bufRcv, HEADER_LEN, aryIn, 0, aryIn.length);
				// end of get aryIn

				/* aryIn 0: major version 1: minor version 2-3: cmd code 4-7: token ID */
				cmd = byte2Int(aryIn, 2, 2);

				// Before login every command except login is dropped with no reply.
				if (cmd != Command.CMD_LOGIN) { // except login
						if (!m_bLogined) {
							continue;
						}
				}
				// A guest sending a root-only command also gets no reply; the command is just
				// dropped.
				if (m_userType == GUEST && Arrays.binarySearch(ROOT_CMDS, cmd) >= 0) { // root's alone
					continue;
				}

				log.debug("Command " + cmd + " read");

				// Handlers return 1 to keep the connection and -1 to end it; logout returns from
				// the loop directly. Unknown codes fall through to default and get no reply.
				switch (cmd) {
				case Command.CMD_LOGIN: // login
					ret = loginNpc(aryIn);
					break;
				case Command.CMD_LOGOUT: // logout
					logout(aryIn);
					return;
				case Command.CMD_EVT_REG: // event string registry
					ret = eventRegistry(aryIn);
					break;
				case Command.CMD_EVT_NOTIFY: // no operation
					ret = 0;
					break;
				case Command.CMD_GET_SUPPORTED_MOD: // get NPC supported module
					ret = getSupportMod(aryIn);
					break;
				case Command.CMD_GET_SUPPORTED_MOD_NAME: // get NPC module name
					ret = getSupportModName(aryIn);
					break;
				case Command.CMD_GET_MOD_VAR_VALUE: // get module's key value
					ret = getModVar(aryIn);
					break;
				case Command.CMD_SET_CREATE_VAR_VALUE: // set key value
					ret = setCreateVar(this, aryIn);
					break;
				case Command.CMD_GET_MONITOR_CTLR_DATA: // get_ctrl_data
					ret = getControllerData(aryIn);
					break;
				case Command.CMD_GET_RA_CONFIG: // get npc config
					ret = getNpcConfig(aryIn);
					break;
				case Command.CMD_GET_MOD_STATUS: // get module enable/disable
					ret = getModStatus(aryIn);
					break;
				case Command.CMD_SET_MOD_STATUS: // set module enable
					ret = setModStatus(aryIn);
					break;
				case Command.CMD_DEL_VAR: // delete key-value
					ret = deleteVar(this, aryIn);
					break;
				case Command.CMD_CTLR_STAT_NOTIFY: // ignored
					ret = 0;
					break;
				case Command.CMD_SERVICE_CUSTOM_NOTIFY_MSG: // ignored
					ret = 1;
					break;
				case Command.CMD_GENERATE_DUMMY_EVT: // generate dummy event
					ret = generateDummyEvt(aryIn);
					break;
				case Command.CMD_GET_CFG_KEY_VALUE: // get_key_value
					ret = getKeyValue(aryIn);
					break;
				case Command.CMD_SET_CFG_KEY_VALUE: // set_key_value
					ret = setKeyValue(aryIn);
					break;
				case Command.CMD_SET_ENCRYPT: // set_encrypt_key
					ret = setEncrypt(aryIn);
					break;
				case Command.CMD_GET_ENCRYPT: // get_encrypt_key
					ret = getEncrypt(aryIn);
					break;
				case Command.CMD_GET_PLUGIN_FILES: // get_plugin_epos
					ret = getPluginFilenames(aryIn);
					break;
				case Command.CMD_CREATE_PLUGIN: // create_plugin
					ret = createPlugin(aryIn);
					break;
				case Command.CMD_DEL_PLUGIN: // delete_plugin
					ret = deletePlugin(aryIn);
					break;
				case Command.CMD_CREATE_PLUGIN_RECV: // create_plugin_trap_receiver
					ret = createPluginRecv(aryIn);
					break;
				case Command.CMD_DEL_PLUGIN_RECV: // delete_trap_receiver_data
					ret = deletePluginRecv(aryIn);
					break;
				case Command.CMD_GET_ALL_PLUGIN: // get_plugin_var_list
					ret = getPluginData(aryIn);
					break;
				case Command.CMD_GET_PLUGIN_RECVS: // plugin_get_trap_receiver_list
					ret = getPluginReceivers(aryIn);
					break;
				case Command.CMD_PHONE_HOME: // phone home operation
					ret = phoneHomeAction(aryIn);
					break;
				case Command.CMD_GET_INI_FILE: // load ini file
					ret = getIniFile(aryIn);
					break;
				case Command.CMD_CREATE_GROUP: // create ini group
					ret = createIniGroup(aryIn);
					break;
				case Command.CMD_DEL_GROUP: // delete ini group
					ret = deleteIniGroup(aryIn);
					break;
				case Command.CMD_ADD_GROUP_AGENT: // add Agent to ini group
					ret = addAgent2IniGroup(aryIn);
					break;
				case Command.CMD_REMOVE_GROUP_AGENT: // remove agent from ini group
					ret = removeAgentIniGroup(aryIn);
					break;
				case Command.CMD_SET_INI_PRO: // set ini prperty
					ret = setIniProperty(aryIn);
					break;
				case Command.CMD_REMOTE_LOG_NOTIFY: // ignored
					ret = 0;
					break;
				case Command.CMD_IMPROP_STATUS: // saveImproperDeviceToFile
					ret = saveImproperStatus(aryIn);
					break;
				default:
				    break;
				}

				// A -1 result ends the loop and processRequest returns normally, so run() goes on
				// to terminate().
				if (ret == -1) {
					break;
				}

				// short delay between commands
				try {
					// Pauses 20 ms after each handled command.
					Thread.sleep(20);
				} catch (Exception e) {
					log.debug("", e);
				}

			}
		}

		/**
		 * Request (version 0.1): device id at 4-7, data offset at 8-9, data length at 10-11. The
		 * plain reply goes out first; then the bytes from the data offset to the end of the
		 * payload are written to file hc<id> under NpcMain.FILE_PATH, the file
		 * makeDeviceImproperStatusData reads. The length field is not used for the copy, and a
		 * failed save is not reported.
		 */
		private int saveImproperStatus(byte[] aryIn) {
			final byte[] aryOut = new byte[8];
			Arrays.fill(aryOut, (byte) 0);
			aryOut[0] = aryIn[0];
			aryOut[1] = aryIn[1];
			writeInt2Byte(aryOut, Command.CMD_IMPROP_STATUS, 2, 2);
			
			if ((aryIn[0] == 0) && (aryIn[1] == 1)) { // supported cmd version
				try {
					sendPackage(output, aryOut, 0, aryOut.length);
				} catch (Exception e) {
					return -1;
				}
				
				int deviceId = ConfigUpdate.this.byte2Int(aryIn, 4, 4);
    			int dataOffset = ConfigUpdate.this.byte2Int(aryIn, 8, 2);
    			int dataLen = ConfigUpdate.this.byte2Int(aryIn, 10, 2);
    			byte[] statusByte = Arrays.copyOfRange(aryIn, dataOffset, aryIn.length);
    			
    			ConfigUpdate.this.saveDevImproperStatus(deviceId, statusByte);
    			
				return 1;
			} else {
				writeInt2Byte(aryOut, 0xfffe, 4, 2); // unsupported
				try {
					sendPackage(output, aryOut, 0, aryOut.length);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			}
		}

		/**
		 * Closes output, input and socket, each in its own try so one failure does not skip the
		 * rest. It marks the session logged out before taking the list lock, so notifiers working
		 * on a copied list skip it, then removes the entry whose socket is this one.
		 */
		void terminate() {
			String strIP = socket.getInetAddress().getHostAddress();
			int nPort = socket.getPort();
			log
			.debug("Client thread " + strIP + ":" + nPort
			+ " terminated");
			try {
				output.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				input.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			/* remove this client from client list */
			m_bLogined = false;
			synchronized (m_clients) {
				Iterator iter = m_clients.iterator();
				RequestHandler reqObj;
				while (iter.hasNext()) {
					reqObj = (RequestHandler) iter.next();
					if (reqObj.socket == this.socket) {
						if (reqObj.socket == this.socket) {
							m_clients.remove(reqObj);
							log
							.debug("Remove client RequestHandler, type: "
							+ (m_userType == GUEST ? "GUEST"
							: "ROOT"));
							break;
						}
					}
				}
			}
		}

		/**
		 * Request: user length and offset at 4-7, password length and offset at 8-11, offsets
		 * within the payload. Version 0.2 adds capability bits right after the password and a
		 * client-version length and offset at password end + 4 and + 6. Reply status at 4-5: 0
		 * granted, 100 root already logged in, 101 wrong password, 102 unknown user, 0xfffe
		 * unsupported version. After the status come the server version and the OS name, each with
		 * a 2-byte length, then the server mode for 0.2.
		 */
		int loginNpc(byte[] in) {
			byte major = in[0];
			byte minor = in[1];
			int user_len = byte2Int(in, 4, 2);
			int user_offset = byte2Int(in, 6, 2);
			int password_len = byte2Int(in, 8, 2);
			int password_offset = byte2Int(in, 10, 2);
			int static_len;
			int static_offset;
			int value;
			String user = "", password = "";

			if (user_len > 0)
				user = new String(in, user_offset, user_len);

			if (password_len > 0)
				password = new String(in, password_offset, password_len);

			String szVer = NpcMain.JNPC_VERSION;
			String osName = System.getProperty("os.name");
			// 10 fixed bytes, the version text, a 2-byte OS-name length, the OS name, and 4 more
			// bytes of which the server mode uses 2. Version "1.0" and OS "Linux" give 10 + 3 + 2
			// + 5 + 4 = 24.
			byte[] out = new byte[10 + szVer.length() + 2 + osName.length() + 4];	// + Server Mode Data Length
			Arrays.fill(out, (byte) 0);

			if ((major == 0) && (minor == 1)) { // v0 v1 old client
				supportIpv6 = false;
				remoteLogNotify = false;
				log.debug("Old client support IPv4 login");
			} else if ((major == 0) && (minor >= 2)) { // v0 v2 new client
				value = byte2Int(in, password_offset + password_len, 2);
				static_len = byte2Int(in, password_offset + password_len + 4, 2);
				static_offset = byte2Int(in, password_offset + password_len + 6, 2);

				if (static_len > 0) {
					version = new String(in, static_offset, static_len);
				}

				// Bit 0x01 turns on IPv6 device data, 0x08 remote-log messages and 0x10
				// health-check messages.
				supportIpv6 = (value & 0x0000ffff & 0x01) > 0;
				remoteLogNotify = (value & 0x0000ffff & 0x08) > 0;
				healthCheck = (value & 0x0000ffff & 0x10) > 0;
				log.debug("New client login, support IPv6:" + supportIpv6 + ", Remote Log Notify:" + remoteLogNotify+", Health Check:"+healthCheck);
			}

			out[0] = major;
			out[1] = minor;
			writeInt2Byte(out, Command.CMD_LOGIN, 2, 2); // login cmd

			writeInt2Byte(out, szVer.length(), 8, 2);
			if (szVer.length() > 0)
				System.arraycopy(szVer.getBytes(), 0, out, 10, szVer.length());

			writeInt2Byte(out, osName.length(), 10 + szVer.length(), 2);
			if (osName.length() > 0)
				System.arraycopy(osName.getBytes(), 0, out, 12 + szVer.length(),
					osName.length());
			
			if ((major == 0) && (minor >= 2)) { // v0 v2 new client
				// The server mode goes directly after the OS name, inside the 4 extra bytes
				// counted above.
				writeInt2Byte(out, NpcMain.makeServerMode(), 12 + szVer.length() + osName.length(), 2);
			}

			try {
				// Any major other than 0, or a minor above 2, is refused with 0xfffe and no
				// session is granted.
				if ((major != 0) || (minor > 2)) { // unsupported version
					writeInt2Byte(out, 0xfffe, 4, 2); // set "unsupport"
					sendPackage(output, out);
					return 1;
				} else if ((user.compareTo("root") == 0)
					&& (password.compareTo(m_adminPw) == 0)) {
					// check if there is ROOT login already

					boolean fAlreadyRoot = false;
					// Only one root session: if any listed handler, this one included, is already
					// ROOT, the reply carries 100 and this handler's login fields are left as they
					// were.
					synchronized (m_clients) {
						Iterator iter = m_clients.iterator();
						RequestHandler req;

						log.debug("List all connected clients ...");
						while (iter.hasNext()) {
							req = (RequestHandler) iter.next();
							log.debug("LOGIN m_userType " + req.m_userType);
							if (req.m_userType == ROOT) {
								writeInt2Byte(out, 100, 4, 2); // already
								// admin login
								fAlreadyRoot = true;
							}
						}
						log.debug("List all clients completed");
					}

					if (!fAlreadyRoot) {
						m_userType = ROOT;
						m_bLogined = true;
					}
					sendPackage(output, out); // set "ROOT"
				} else if ((user.compareTo("guest") == 0)
					&& (password.compareTo(m_guestPw) == 0)) {
					// With the default empty guest password, the name "guest" with an empty
					// password is granted.
					m_userType = GUEST;
					m_bLogined = true;
					sendPackage(output, out); // set "GUEST"
				} else if (((user.compareTo("guest") == 0) && (!password
					.equals(m_guestPw)))
					|| ((user.compareTo("root") == 0) && (!password
						.equals(m_adminPw)))) {
					// 101 when the name is known but the password does not match.
					writeInt2Byte(out, 101, 4, 2); // set "pw_error"
					sendPackage(output, out);
				} else {
					writeInt2Byte(out, 102, 4, 2); // set
					// "undefined_user"
					sendPackage(output, out);
				}
				// Refused logins still return 1, so the client can try again on the same
				// connection.
				return 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1;
		}

		/**
		 * Clears the login flag and replies; processRequest returns right after, so the connection
		 * is closed even if the reply fails.
		 */
		void logout(byte[] in) {
			byte out[] = new byte[8];
			Arrays.fill(out, (byte) 0);
			out[0] = in[0];
			out[1] = in[1];
			writeInt2Byte(out, Command.CMD_LOGOUT, 2, 2); // logout cmd
			m_bLogined = false;
			try {
				sendPackage(output, out);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}

		/**
		 * Version 0.1 reply: controller count at 8-9, then for each controller four
		 * length-prefixed strings from offset 10: model, controller name, uid in decimal and the
		 * agent address in standard form. A missing name is sent as "N/A". Only the first pos
		 * bytes of the buffer are sent.
		 */
		int getControllerData(byte[] in) {
			ArrayList ctrl_List = m_mainObj.getControllers();
			int pos = 10;
			int ctrlCnt = ctrl_List.size();

			byte[] out = new byte[MAX_RCV];
			Arrays.fill(out, (byte) 0);

			out[0] = in[0];
			out[1] = in[1];
			writeInt2Byte(out, Command.CMD_GET_MONITOR_CTLR_DATA, 2, 2);
			writeInt2Byte(out, ctrlCnt, 8, 2);

			String model = null;
			String ctrlName = null;
			if ((in[0] == 0) && (in[1] == 1)) {
				for (int i = 0; i < ctrlCnt; i++) {
					Device ctrl_obj = (Device) ctrl_List.get(i);

					if (ctrl_obj == null)
						continue;

					try {
						model = ctrl_obj.getModelName();
						ctrlName = ctrl_obj.getControllerName();
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (model == null)
						model = "N/A";
					if (ctrlName == null)
						ctrlName = "N/A";

					String uidStr = Integer.toString(ctrl_obj.uid);
					String ipStr = NpcMain.convert2StandardIp(ctrl_obj.getAgent().ip);

					writeInt2Byte(out, model.length(), pos, 2);
					pos += 2;
					System.arraycopy(model.getBytes(), 0, out, pos, model.length());
					pos += model.length();

					writeInt2Byte(out, ctrlName.length(), pos, 2);
					pos += 2;
					System.arraycopy(ctrlName.getBytes(), 0, out, pos, ctrlName.length());
					pos += ctrlName.length();

					writeInt2Byte(out, uidStr.length(), pos, 2);
					pos += 2;
					System.arraycopy(uidStr.getBytes(), 0, out, pos, uidStr.length());
					pos += uidStr.length();

					writeInt2Byte(out, ipStr.length(), pos, 2);
					pos += 2;
					System.arraycopy(ipStr.getBytes(), 0, out, pos, ipStr.length());
					pos += ipStr.length();
				}

				try {
					sendPackage(output, out, 0, pos);
					return 1;
				} catch (Exception e) {
					return -1;
				}

			} else { // unsupported
				writeInt2Byte(out, 0xfffe, 4, 2);
				try {
					sendPackage(output, out, 0, pos);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			}
		}

		/**
		 * Sets m_bnotify before the version check, so event forwarding starts even when the reply
		 * is 0xfffe. For version 0.1 the status is 1001 while auto-discovery is scanning; when
		 * discovery is idle, the confirmation is sent first and then m_jaldeRo.reSendAllNotify()
		 * is called.
		 */
		int eventRegistry(byte[] in) {
			m_bnotify = true;

			byte[] out = new byte[8];
			Arrays.fill(out, (byte) 0);
			out[0] = in[0];
			out[1] = in[1];
			writeInt2Byte(out, Command.CMD_EVT_REG, 2, 2); // set cmd

			if ((in[0] == 0) && (in[1] == 1)) {
				log.debug("eventRegistry received");
				if (NpcMain.getAutoDiscoveryStatus() == NpcMain.AUTODISCOVERY_SCANNING) {
					log.debug("Auto-Discovery is scanning, set status eventRegistry");
					writeInt2Byte(out, 1001, 4, 2); // scanning in progress
				}

				try {
					sendPackage(output, out);
				} catch (Exception e) {
					return -1;
				}
				log.debug("eventRegistry confirm sent");
				
				if (NpcMain.getAutoDiscoveryStatus() == NpcMain.AUTODISCOVERY_IDLE)
					m_mainObj.m_jaldeRo.reSendAllNotify();

				return 1;
			} else { // unsupported
				writeInt2Byte(out, 0xfffe, 4, 2);
				try {
					sendPackage(output, out);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			}
		}

		/**
		 * Writes the configuration with Properties.store into memory, passes that text to
		 * FileConverter and sends the bytes of getBinString() from offset 10, with their count in
		 * the 2-byte field at 8-9. A store or conversion failure returns -1 with no reply.
		 */
		int getNpcConfig(byte[] in) {
			FileConverter toSave;
			ByteArrayOutputStream boa;

			if ((in[0] == 0) && (in[1] == 1)) {
				toSave = new FileConverter();
				boa = new ByteArrayOutputStream();
				try {
					m_mainObj.cfgHandler().store(boa, null);
					toSave.ReadInputStream(new ByteArrayInputStream(boa
							.toString().getBytes()));
					boa.close();
				} catch (Exception e) {
					return -1;
				}

				byte[] strBytes = toSave.getBinString().getBytes();
				int hex_len = strBytes.length;
				byte[] out = new byte[10 + hex_len];
				Arrays.fill(out, (byte) 0);

				out[0] = in[0];
				out[1] = in[1];
				writeInt2Byte(out, Command.CMD_GET_RA_CONFIG, 2, 2);
				writeInt2Byte(out, hex_len, 8, 2);
				System.arraycopy(strBytes, 0, out, 10, hex_len);
				try {
					sendPackage(output, out);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			} else { // unsupported
				byte[] out = new byte[10];
				Arrays.fill(out, (byte) 0);
				out[0] = in[0];
				out[1] = in[1];
				writeInt2Byte(out, Command.CMD_GET_RA_CONFIG, 2, 2);
				writeInt2Byte(out, 0xfffe, 4, 2);
				try {
					sendPackage(output, out);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			}
		}

		/**
		 * Version 0.1 reply of 14 bytes: the request's id bytes 4-7 are echoed at 8-11 and the
		 * state is at 12-13: 1 enabled, 0 disabled, 2 when the id is 0 or negative and the config
		 * is not asked. Module 3 enabled gives 1.
		 */
		int getModStatus(byte[] in) {

			final byte[] out = new byte[14];
			Arrays.fill(out, (byte) 0);
			out[0] = in[0];
			out[1] = in[1];
			int id;
			writeInt2Byte(out, Command.CMD_GET_MOD_STATUS, 2, 2);
			System.arraycopy(in, 4, out, 8, 4);
			if ((in[0] == 0) && (in[1] == 1)) { // supported cmd version
				id = byte2Int(in, 4, 4);

				boolean bEnable = false;
				int value = 2; // unknown
				if (id > 0) { // exclude AGENT
					bEnable = m_mainObj.cfgHandler().IsEnabled(id);
					if (bEnable) {
						value = 1; // enable
					} else {
						value = 0; // disable
					}
				}
				writeInt2Byte(out, value, 12, 2);

				try {
					sendPackage(output, out);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			}

			else { // unsupported
				writeInt2Byte(out, 0xfffe, 4, 2);
				try {
					sendPackage(output, out);
					return 1;
				} catch (Exception ex) {
					return -1;
				}
			}
		}

		/**
		 * Request: module id at 4-7, used as an index into MOD so it must be 0 to 11, and the
		 * wanted state at 8-9: 0 disables, 1 enables. Any other state, or a false result from
		 * setServiceStatus, puts 0xffff in the status.
		 */
		int setModStatus(byte[] in) {

			final byte[] out = new byte[8];
			Arrays.fill(out, (byte) 0);
			out[0] = in[0];
			out[1] = in[1];
			int id;
			writeInt2Byte(out, Command.CMD_SET_MOD_STATUS, 2, 2);
			if ((in[0] == 0) && (in[1] == 1)) { // supported cmd version
				id = byte2Int(in, 4, 4);

				int role = byte2Int(in, 8, 2);
				boolean ret = false;

				if (role == 0) {
					ret = m_mainObj.setServiceStatus(MOD[id], false);
				} else if (role == 1) {
					ret = m_mainObj.setServiceStatus(MOD[id], true);
				}

				if (!ret) {
					writeInt2Byte(out, 0xffff, 4, 2);
				}

				try {
					sendPackage(output, out);
					return 1;
				} catch (Exception ex) {
					return -1;
				}
			} else { // unsupported
				writeInt2Byte(out, 0xfffe, 4, 2);
				try {
					sendPackage(output, out);
					return 1;
				} catch (Exception ex) {
					return -1;
				}
			}
		}

		/**
		 * Status 10 when dummyUpdate() returns false.
		 */
		int generateDummyEvt(byte[] in) {
			byte[] out = new byte[8];
			Arrays.fill(out, (byte) 0);
			out[0] = in[0];
			out[1] = in[1];
			writeInt2Byte(out, Command.CMD_GENERATE_DUMMY_EVT, 2, 2);

			if ((in[0] == 0) && (in[1] == 1)) { // supported cmd version
				boolean ret;
				ret = m_mainObj.dummyUpdate();
				if (!ret) {
					writeInt2Byte(out, 10, 4, 2);
				}
				try {
					sendPackage(output, out);
					return 1;
				} catch (Exception e) {
					return -1;
				}

			} else {
				writeInt2Byte(out, 0xfffe, 4, 2); // unsupported
				try {
					sendPackage(output, out);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			}
		}

		/**
		 * Lists the enabled module ids among 0 to 11 as 4-byte little-endian values from offset 8,
		 * with no count field; the client gets the count from the frame length, (total - 6 - 8) /
		 * 4. Ids 0, 2 and 3 enabled give a 20-byte payload.
		 */
		int getSupportMod(byte[] in) {
			int pos = 8;

			byte[] aryOut = new byte[MAX_RCV];
			Arrays.fill(aryOut, (byte) 0);
			aryOut[0] = in[0];
			aryOut[1] = in[1];
			writeInt2Byte(aryOut, Command.CMD_GET_SUPPORTED_MOD, 2, 2);

			if ((in[0] == 0) && (in[1] == 1)) {
				for (int i = 0; i < 12; i++) {
					if (!m_mainObj.cfgHandler().IsEnabled(i))
						continue;

					writeInt2Byte(aryOut, i, pos, 4);
					pos += 4;
				}
				try {
					sendPackage(output, aryOut, 0, pos);
					return 1;
				} catch (Exception ex) {
					return -1;
				}

			} else { // unsupported
				writeInt2Byte(aryOut, 0xfffe, 4, 2);
				try {
					sendPackage(output, aryOut);
					return 1;
				} catch (Exception ex) {
					return -1;
				}
			}
		}

		/**
		 * Lists the regular files in the plugin folder under the working directory: count at 8-9,
		 * then length-prefixed names from 10, in whatever order listFiles returns. A missing
		 * folder is created and the reply carries a count of 0.
		 */
		int getPluginFilenames(byte[] in) {
			int pos = 10;
			int cnt = 0;

			byte[] out = new byte[MAX_RCV];
			Arrays.fill(out, (byte) 0);
			out[0] = in[0];
			out[1] = in[1];
			writeInt2Byte(out, Command.CMD_GET_PLUGIN_FILES, 2, 2);

			if ((in[0] == 0) && (in[1] == 1)) {
				File file = new File("."+File.separator+"plugin");

				if (file.exists()) {
					File[] file_list =  file.listFiles();

					int length;

					for (int i = 0; i < file_list.length; i++) {
						if (file_list[i].isFile()) {
							cnt++;

							length = file_list[i].getName().length();
							writeInt2Byte(out, length, pos, 2);
							pos += 2;
							System.arraycopy(file_list[i].getName().getBytes(), 0, out, pos, length);
							pos += length; 
						}
					}

					writeInt2Byte(out, cnt, 8, 2); 
				} else {

					file.mkdir();
				}

				try {
					sendPackage(output, out, 0, pos);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			} else { // unsupported
				writeInt2Byte(out, 0xfffe, 4, 2);
				try {
					sendPackage(output, out);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			}
		}

		/**
		 * Request: label, path and value lengths at 4-5, 6-7 and 8-9, then the three strings back
		 * to back from offset 10. A non-zero addPlugin result becomes the status, and only the
		 * first 8 bytes of the buffer are sent.
		 */
		int createPlugin(byte[] in) {
			byte[] out = new byte[MAX_RCV];
			Arrays.fill(out, (byte) 0);
			out[0] = in[0];
			out[1] = in[1];
			writeInt2Byte(out, Command.CMD_CREATE_PLUGIN, 2, 2);

			if ((in[0] == 0) && (in[1] == 1)) { // supported cmd version
				int idx = 4;

				int label_len = byte2Int(in, idx, 2); // get plugin variable's
				// label length
				idx += 2;
				int path_len =  byte2Int(in, idx, 2);
				idx += 2;
				int value_len = byte2Int(in, idx, 2); // value length
				idx += 2;
				String label = new String(in, 10, label_len);
				String path = new String(in, 10+label_len, path_len);
				String value = new String(in, 10+label_len+path_len, value_len);
				// create plugin variables
				int result = m_mainObj.addPlugin(path, label, value);
				if (result != 0) {
					writeInt2Byte(out, result, 4, 2);
				}
				try {
					sendPackage(output, out, 0, 8);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			} else { // unsupported
				writeInt2Byte(out, 0xfffe, 4, 2);
				try {
					sendPackage(output, out);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			}
		}

		/**
		 * Replies before the removal, so the client is never told how removePlugin went; a failed
		 * send returns -1 and nothing is removed.
		 */
		int deletePlugin(byte[] in) {
			byte[] out = new byte[8];
			Arrays.fill(out, (byte) 0);
			out[0] = in[0];
			out[1] = in[1];
			writeInt2Byte(out, Command.CMD_DEL_PLUGIN, 2, 2);

			if ((in[0] == 0) && (in[1] == 1)) { // supported cmd version
				int label_len = byte2Int(in, 4, 2);
				String label = new String(in, 6, label_len);
				// delete all variables with the label
				try {
					sendPackage(output, out);
				} catch (Exception e) {
					return -1;
				}
				m_mainObj.removePlugin(label); // label is common header

				return 1;
			} else { // unsupported
				writeInt2Byte(out, 0xfffe, 4, 2);
				try {
					sendPackage(output, out);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			}
		}

		/**
		 * Label and value lengths at 4-7, strings from 8. The receiver is added only when
		 * plugin_<label>_label exists, otherwise the status is 200: label "ups" checks key
		 * "plugin_ups_label".
		 */
		int createPluginRecv(byte[] in) {
			byte[] out = new byte[8];
			Arrays.fill(out, (byte) 0);
			out[0] = in[0];
			out[1] = in[1];
			writeInt2Byte(out, Command.CMD_CREATE_PLUGIN_RECV, 2, 2);

			if ((in[0] == 0) && (in[1] == 1)) { // supported cmd version
				int err = 0;
				int label_len = byte2Int(in, 4, 2);
				int value_len = byte2Int(in, 6, 2);

				String label = new String(in, 8, label_len);
				String value = new String(in, 8+label_len, value_len);

				// check if the label is correct.
				String label_str = "plugin_" + label + "_label"; 
				String exist = m_mainObj.cfgHandler().getProperty(label_str);
				if (exist == null) {
					err = 200; 
				} else {
					m_mainObj.addPluginRecv(label, value);
				}

				try {
					writeInt2Byte(out, err, 4, 2);
					sendPackage(output, out);
				} catch (Exception e) {
					return -1;
				}

				return 1;
			} else { // unsupported
				writeInt2Byte(out, 0xfffe, 4, 2);
				try {
					sendPackage(output, out);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			}
		}

		/**
		 * Same layout as createPluginRecv, but the label is checked through plugin_<label>_desc,
		 * and 200 is returned when that key is missing.
		 */
		int deletePluginRecv(byte[] in) {
			byte[] out = new byte[8];
			Arrays.fill(out, (byte) 0);
			out[0] = in[0];
			out[1] = in[1];
			writeInt2Byte(out, Command.CMD_DEL_PLUGIN_RECV, 2, 2);

			if ((in[0] == 0) && (in[1] == 1)) { // supported cmd version
				int err = 0;
				int label_len = byte2Int(in, 4, 2);
				int value_len = byte2Int(in, 6, 2);

				String label = new String(in, 8, label_len);
				String value = new String(in, 8+label_len, value_len);

				// check if the label is correct.
				String desc_str = "plugin_" + label + "_desc"; 
				String desc = m_mainObj.cfgHandler().getProperty(desc_str);
				if (desc == null) {
					err = 200;
				} else {
					m_mainObj.removePluginRecv(label, value);
				}

				try {
					writeInt2Byte(out, err, 4, 2);
					sendPackage(output, out);
				} catch (Exception e) {
					return -1;
				}

				return 1;
			} else { // unsupported
				writeInt2Byte(out, 0xfffe, 4, 2);
				try {
					sendPackage(output, out);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			}
		}

		/**
		 * getPluginInformation fills three lists that are read by the same index, so they must
		 * have equal lengths. Each plugin is sent as three length-prefixed strings from offset 10,
		 * after the count at 8-9.
		 */
		int getPluginData(byte[] in) {
			int pos = 10;

			byte[] out = new byte[MAX_RCV];
			Arrays.fill(out, (byte) 0);
			out[0] = in[0];
			out[1] = in[1];
			writeInt2Byte(out, Command.CMD_GET_ALL_PLUGIN, 2, 2);

			if ((in[0] == 0) && (in[1] == 1)) { // supported cmd version
				ArrayList pluginEpos = new ArrayList();
				ArrayList pluginDisplayNames = new ArrayList();
				ArrayList pluginValues = new ArrayList();
				m_mainObj.getPluginInformation (pluginEpos, pluginDisplayNames, pluginValues);
				writeInt2Byte(out, pluginEpos.size(), 8 , 2);

				for (int i=0; i<pluginEpos.size(); i++) {
					String pe = (String) pluginEpos.get(i);
					String dn = (String) pluginDisplayNames.get(i);
					String pv = (String) pluginValues.get(i);

					writeInt2Byte(out, pe.length(), pos, 2);
					pos += 2;
					System.arraycopy(pe.getBytes(), 0, out, pos, pe.length());
					pos += pe.length();

					writeInt2Byte(out, dn.length(), pos, 2);
					pos += 2;
					System.arraycopy(dn.getBytes(), 0, out, pos, dn.length());
					pos += dn.length();

					writeInt2Byte(out, pv.length(), pos, 2);
					pos += 2;
					System.arraycopy(pv.getBytes(), 0, out, pos, pv.length());
					pos += pv.length();
				}

				try {
					sendPackage(output, out, 0, pos);
					return 1;
				} catch (Exception e) {
					return -1;
				}
				
			} else { // unsupported
				writeInt2Byte(out, 0xfffe, 4, 2);
				try {
					sendPackage(output, out, 0, pos);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			}
		}

		/**
		 * Label length at 4-5 and label from 6; the reply is the receiver count at 8-9, then each
		 * receiver as a length-prefixed string from 10.
		 */
		int getPluginReceivers(byte[] in) {
			int pos = 10;

			byte[] out = new byte[MAX_RCV];
			Arrays.fill(out, (byte) 0);
			out[0] = in[0];
			out[1] = in[1];
			writeInt2Byte(out, Command.CMD_GET_PLUGIN_RECVS, 2, 2);

			if ((in[0] == 0) && (in[1] == 1)) { // supported cmd version
				int idx = 4;

				int label_len = byte2Int(in, idx, 2);
				idx += 2;
				String label = new String(in, 6, label_len);

				ArrayList alValue = m_mainObj.getPluginReceivers(label);

				writeInt2Byte(out, alValue.size(), 8, 2);
				for (int i=0; i<alValue.size(); i++) {
					String v = (String) alValue.get(i);
					writeInt2Byte(out, v.length(), pos, 2);
					pos += 2;
					System.arraycopy(v.getBytes(), 0, out, pos, v.length());
					pos += v.length();
				}

				try {
					sendPackage(output, out, 0, pos);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			} else { // unsupported
				writeInt2Byte(out, 0xfffe, 4, 2);
				try {
					sendPackage(output, out, 0, pos);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			}
		}

		/**
		 * Only ids 0 to 9 have names; ids 10, 11 and any other id get an empty name of length 0.
		 * The length is at 8-9 and the name starts at 12.
		 */
		int getSupportModName(byte[] in) {
			if ((in[0] == 0) && (in[1] == 1)) { // supported
				String value = "";
				int id = byte2Int(in, 4, 4);
				switch (id) {
				case 0:
					value = "NPC Setting";
					break;
				case 1:
					value = "Jnpc Log";
					break;
				case 2:
					value = "SNMP trap";
					break;
				case 3:
					value = "Email";
					break;
				case 4:
					value = "Broadcast";
					break;
				case 5:
					value = "Fax";
					break;
				case 6:
					value = "Pager";
					break;
				case 7:
					value = "ICQ";
					break;
				case 8:
					value = "MSN";
					break;
				case 9:
					value = "SMS";
					break;
				}

				byte[] out = new byte[12 + value.length()];
				Arrays.fill(out, (byte) 0);
				out[0] = in[0];
				out[1] = in[1];
				writeInt2Byte(out, Command.CMD_GET_SUPPORTED_MOD_NAME, 2, 2);
				writeInt2Byte(out, value.length(), 8, 2);
				System.arraycopy(value.getBytes(), 0, out, 12, value.length());

				try {
					sendPackage(output, out);
					return 1;
				} catch (IOException e) {
					return -1;
				}
			} else { // unsupported
				byte[] out = new byte[12];
				Arrays.fill(out, (byte) 0);
				out[0] = in[0];
				out[1] = in[1];
				writeInt2Byte(out, Command.CMD_GET_SUPPORTED_MOD_NAME, 2, 2);
				writeInt2Byte(out, 0xfffe, 4, 2);
				try {
					sendPackage(output, out);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			}
		}

		/**
		 * The module id at 4-7 is read but not used; the key comes from offset 12 with its length
		 * at 8-9. A missing key is answered with an empty value; the value goes from offset 12.
		 */
		int getModVar(byte[] in) {
			if ((in[0] == 0) && (in[1] == 1)) { // supported cmd version
				int id = byte2Int(in, 4, 4);
				int length = byte2Int(in, 8, 2);
				String s = "";

				if (length > 0) {
					s = new String(in, 12, length);
				}

				String value = m_mainObj.cfgHandler().getProperty(s, "");
				
				byte[] out = new byte[12 + value.length()];
				Arrays.fill(out, (byte) 0);
				out[0] = in[0];
				out[1] = in[1];
				writeInt2Byte(out, Command.CMD_GET_MOD_VAR_VALUE, 2, 2);
				writeInt2Byte(out, value.length(), 8, 2);
				System.arraycopy(value.getBytes(), 0, out, 12, value.length());

				try {
					sendPackage(output, out);
					return 1;
				} catch (Exception e) {
					return -1;
				}

			} else {
				byte[] out = new byte[12];
				Arrays.fill(out, (byte) 0);

				out[0] = in[0];
				out[1] = in[1];
				writeInt2Byte(out, Command.CMD_GET_MOD_VAR_VALUE, 2, 2); // set cmd
				writeInt2Byte(out, 0xfffe, 4, 2);
				try {
					sendPackage(output, out);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			}
		}

		/**
		 * Key length at 4-5 and key from 6 are read before the version check; a missing key gives
		 * an empty value, sent from offset 10 with its length at 8-9.
		 */
		int getKeyValue(byte[] in) {
			int len = byte2Int(in, 4, 2);
			String s = "";

			if (len > 0) {
				s = new String(in, 6, len);
			}

			String value = m_mainObj.cfgHandler().getProperty(s, "");

			byte[] out = new byte[10 + value.length()];
			Arrays.fill(out, (byte) 0);
			out[0] = in[0];
			out[1] = in[1];
			writeInt2Byte(out, Command.CMD_GET_CFG_KEY_VALUE, 2, 2);

			if ((in[0] == 0) && (in[1] == 1)) { // supported cmd version
				writeInt2Byte(out, value.length(), 8, 2);
				System.arraycopy(value.getBytes(), 0, out, 10, value.length());

				try {
					sendPackage(output, out);
					return 1;
				} catch (Exception e) {
					return -1;
				}

			} else {
				writeInt2Byte(out, 0xfffe, 4, 2);
				try {
					sendPackage(output, out);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			}
		}

		/**
		 * Key and value lengths at 4-7, strings from 8. Unlike setCreateVar it runs none of the
		 * checkUpdateData checks and calls no ConfigUpdate; saveKeyValueAndSaveCfg2BinFile stores
		 * the pair and saves.
		 */
		int setKeyValue(byte[] in) {
			byte[] out = new byte[8];
			Arrays.fill(out, (byte) 0);
			out[0] = in[0];
			out[1] = in[1];
			writeInt2Byte(out, Command.CMD_SET_CFG_KEY_VALUE, 2, 2);

			if ((in[0] == 0) && (in[1] == 1)) { // supported cmd version
				int len = byte2Int(in, 4, 2);
				int len2 = byte2Int(in, 6, 2);
				String s = "", s2 = "";

				if (len > 0) {
					s = new String(in, 8, len);
				}
				if (len2 > 0) {
					s2 = new String(in, 8+len, len2);
				}

				m_mainObj.saveKeyValueAndSaveCfg2BinFile(s, s2);

				try {
					sendPackage(output, out);
					return 1;
				} catch (Exception e) {
					return -1;
				}

			} else {
				writeInt2Byte(out, 0xfffe, 4, 2);
				try {
					sendPackage(output, out);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			}
		}

		/**
		 * Versions 0.0 and 0.1. Count at 4-5, capped at 64 because each entry's failure is one bit
		 * of the 8-byte mask sent back. Entries start at offset 8: a flag byte in a 2-byte slot,
		 * name length, value length, name, value. When any entry fails, the reply carries 1 at 6-7
		 * and the mask at 8-15.
		 */
		int setEncrypt(byte[] in) {
			long error_bits = 0;
			byte[] out = new byte[16];

			Arrays.fill(out, (byte) 0);
			byte major = in[0];
			byte minor = in[1];
			out[0] = major;
			out[1] = minor;
			writeInt2Byte(out, Command.CMD_SET_ENCRYPT, 2, 2);

			if ((major == 0) && (minor <= 1)) { // supported cmd version
				if ((major == 0) && ((minor == 0) || (minor == 1))) {
					int count, staging_idx;
					String name, value, tmp;
					byte flag;

					count = byte2Int(in, 4, 2);
					if (count > 64)
						count = 64;
					staging_idx = 8;

					try { 
						for (int i = 0; i < count; i++) {
							flag = 0;

							name = "";
							int name_len;
							int value_len;
							value = "";
							tmp = "0" + "\r";

							// get if_new
							flag = in[staging_idx];
							// The flag takes one byte but its slot is two bytes wide.
							staging_idx += 2;

							// get name length
							name_len = byte2Int(in, staging_idx, 2);
							staging_idx += 2;
							// get value length
							value_len = byte2Int(in, staging_idx, 2);
							staging_idx += 2;

							// get encrypt name
							if (name_len > 0) {
								name = new String(in, staging_idx, name_len);
								staging_idx += name_len;

								// get encrypt value. If value_len
								// equals 0, that means delete this
								// variable
								if (value_len > 0) {
									// Stored as "<flag>\r<value>" for 0.1 and "0\r<value>" for
									// 0.0: flag 1 and value "abc" give "1\rabc". With a value
									// length of 0 the stored text stays "0\r".
									if (minor == 1)
										tmp = flag
										+ "\r"
										+ new String(in,
											staging_idx,
											value_len);
									else
										tmp = 0 + "\r"
										+ new String(in,
											staging_idx,
											value_len);
									staging_idx += value_len;
								}

								// set into m_cfg
								if (m_mainObj.setEncrypt(name, tmp) == null)
									error_bits |= 1 << i;
							}
						}
					} catch (Exception e) {
						// A parse failure ends the loop quietly; entries already handled keep
						// their result bits.
						;
					}
				}

				try {
					if (error_bits != 0) {
						writeInt2Byte(out, 1, 6, 2);
						writeInt2Byte(out, error_bits, 8, 8);
					}
					sendPackage(output, out);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			} else { // unsupported
				writeInt2Byte(out, 0xfffe, 4, 2);
				try {
					sendPackage(output, out);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			}
		}

		/**
		 * Version 0.0 only. Request: count at 4-5, then length-prefixed names from 6. A first pass
		 * sizes the reply and a second writes it: for each name a flag byte in a 2-byte slot, a
		 * 2-byte length and the value, or 4 zero bytes when the name is unknown. A stored "1\rabc"
		 * becomes 01 00 03 00 'a' 'b' 'c'.
		 */
		int getEncrypt(byte[] in) {
			byte[] out = new byte[8];
			Arrays.fill(out, (byte) 0);
			byte major = in[0];
			byte minor = in[1];
			out[0] = major;
			out[1] = minor;
			writeInt2Byte(out, Command.CMD_GET_ENCRYPT, 2, 2);

			if ((major == 0) && (minor == 0)) { // supported cmd version
				byte[] out2 = null;
				
				int count, staging_idx, name_len, out_byte_index;
				String name, value;
				String[] sec_tmp;

				out_byte_index = 10;
				int base = 10; // 4+2+2+2
				if ((major == 0) && (minor == 0)) {
					count = byte2Int(in, 4, 2);
					staging_idx = 6;

					// get out_byte_count
					for (int i = 0; i < count; i++) {
						// get name length
						name_len = byte2Int(in, staging_idx, 2);
						staging_idx += 2;
						// get encrypt name
						if (name_len > 0) {
							name = new String(in, staging_idx, name_len);
							staging_idx += name_len;

							// get encrypt value, value = <if_
							// new>,<new value>
							if ((value = m_mainObj.getEncrypt(name)) != null) {
								sec_tmp = value.split("\r");
								int len = 0;

								out_byte_index += 2; // if_new
								if (sec_tmp.length > 1) {
									len = sec_tmp[1].length();
									out_byte_index += 2; // len
								} else
									out_byte_index += 2; // 0

								out_byte_index += len; // value
							} else {
								out_byte_index += 4; // if_new + len
							}
						}
					}

					// base + (out_byte_index - base) is just out_byte_index, the total size found
					// in the first pass.
					out2 = new byte[base
					                + (out_byte_index - base)];
					// Copies the 8-byte header (version and command) into the larger buffer.
					System.arraycopy(out, 0, out2, 0, out.length); 
					staging_idx = 6;
					out_byte_index = 10;

					// in the second round, write value array
					for (int i = 0; i < count; i++) {
						// get name length
						name_len = byte2Int(in, staging_idx, 2);
						staging_idx += 2;
						// get encrypt name
						if (name_len > 0) {
							name = new String(in, staging_idx, name_len);
							staging_idx += name_len;

							// get encrypt value, value = <if_
							// new>,<new value>
							if ((value = m_mainObj.getEncrypt(name)) != null) {
								sec_tmp = value.split("\r");
								int len = 0;

								// set if_new, len, value
								out2[out_byte_index] = Byte
								.valueOf(sec_tmp[0]);
								out_byte_index += 2;
								if (sec_tmp.length > 1) {
									len = sec_tmp[1].length();
									writeInt2Byte(out2, len,
											out_byte_index, 2);
									out_byte_index += 2;
									System.arraycopy(sec_tmp[1]
									                         .getBytes(), 0, out2,
									                         out_byte_index,
									                         len);
								} else {
									writeInt2Byte(out2, 0,
											out_byte_index, 2);
									out_byte_index += 2;
								}
								out_byte_index += len; // value
							} else {
								out2[out_byte_index] = 0;
								out_byte_index += 2;
								writeInt2Byte(out2, 0, out_byte_index,
								2);
								out_byte_index += 2;

							}
						}
					}
					// set count
					writeInt2Byte(out2, count, 8, 2);
				}

				try {
					if (out2 != null) {
						sendPackage(output, out2);
					} else {
						writeInt2Byte(out, 0xffff, 4, 2);
						sendPackage(output, out);
					}

					return 1;
				} catch (Exception e) {
					return -1;
				}

			} else { 
				writeInt2Byte(out, 0xfffe, 4, 2);
				try {
					sendPackage(output, out);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			}
		}

		/**
		 * Version 0.1: sends the whole ini file, with its size at 8-11 and the bytes from 12. The
		 * size comes from available() and the file is read with one read() call; any failure is
		 * answered with status 0xffff.
		 */
		int getIniFile(byte[] in) {
			byte[] out = new byte[12];
			Arrays.fill(out, (byte) 0);
			out[0] = in[0];
			out[1] = in[1];
			writeInt2Byte(out, Command.CMD_GET_INI_FILE, 2, 2);

			if ((in[0] == 0) && (in[1] == 1)) { // supported cmd version

				byte[] aryData = null;
				FileInputStream iniFile = null;
				int fileSize=0;

				try {
					iniFile = new FileInputStream(m_mainObj.getIniHandler()
							.getFileName());
					fileSize = iniFile.available();
					aryData = new byte[fileSize];
					iniFile.read(aryData);
					iniFile.close();

				} catch (Exception e) {
					e.printStackTrace();
					log.debug("", e);
					if (iniFile != null) {
						try {
							iniFile.close();
						} catch (IOException e1) {
						}
					}
					writeInt2Byte(out, 0xffff, 4, 2);

					try {
						sendPackage(output, out, 0, out.length);
						return 1;
					} catch (Exception e1) {
						return -1;
					}
				}

				byte[] tmp = new byte[12 + fileSize];
				Arrays.fill(tmp, (byte) 0);

				tmp[0] = in[0];
				tmp[1] = in[1];
				writeInt2Byte(tmp, Command.CMD_GET_INI_FILE, 2, 2);
				writeInt2Byte(tmp, fileSize, 8, 4);
				System.arraycopy(aryData, 0, tmp, 12, fileSize);

				try {
					sendPackage(output, tmp, 0, tmp.length);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			} else {
				writeInt2Byte(out, 0xfffe, 4, 2);

				try {
					sendPackage(output, out, 0, out.length);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			}
		}

		/**
		 * Group name from offset 6, its byte length at 4-5, decoded as UTF-16 (Java's decoder
		 * honours a byte-order mark and reads big-endian without one). The group becomes a key
		 * with an empty value in section "=GroupListSection=", and the file is saved.
		 */
		int createIniGroup(byte[] in) {
			byte[] out = new byte[8];
			Arrays.fill(out, (byte) 0);
			out[0] = in[0];
			out[1] = in[1];
			writeInt2Byte(out, Command.CMD_CREATE_GROUP, 2, 2);

			if ((in[0] == 0) && (in[1] == 1)) { // supported cmd version
				int len = byte2Int(in, 4, 2);
				String value = "";
				try {
					value = new String(in, 6, len, "UTF-16");
				} catch (UnsupportedEncodingException e) {

				}

				m_mainObj.getIniHandler().setStringProperty(
						"=GroupListSection=", value, "", null);

				m_mainObj.getIniHandler().save();

				try {
					sendPackage(output, out, 0, out.length);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			} else {
				writeInt2Byte(out, 0xfffe, 4, 2); // unsupported

				try {
					sendPackage(output, out, 0, 8);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			}
		}

		/**
		 * Removes every section named by a key of the group's section, then the group section,
		 * then the group's entry in "=GroupListSection=", and saves; when the group has no section
		 * only the last two steps happen.
		 */
		int deleteIniGroup(byte[] in) {
			byte[] out = new byte[8];
			Arrays.fill(out, (byte) 0);
			out[0] = in[0];
			out[1] = in[1];
			writeInt2Byte(out, Command.CMD_DEL_GROUP, 2, 2);

			if ((in[0] == 0) && (in[1] == 1)) {
				int len = byte2Int(in, 4, 2);
				String value = "";
				try {
					value = new String(in, 6, len, "UTF-16");
				} catch (UnsupportedEncodingException e) {

				}

				Map g_section = m_mainObj.getIniHandler()
				.getProperties(value);
				if (g_section != null) {
					Set set = g_section.keySet();
					Iterator iter = set.iterator();
					while (iter.hasNext()) {
						String section = (String) iter.next();
						m_mainObj.getIniHandler().removeSection(section);
					}
				}

				m_mainObj.getIniHandler().removeSection(value);
				m_mainObj.getIniHandler().removeProperty("=GroupListSection=",
						value);
				m_mainObj.getIniHandler().save();

				try {
					sendPackage(output, out, 0, out.length);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			} else {
				writeInt2Byte(out, 0xfffe, 4, 2); // unsupported

				try {
					sendPackage(output, out, 0, 8);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			}
		}

		/**
		 * Group and agent byte lengths at 4-5 and 6-7, then both UTF-16 strings from 8; the agent
		 * becomes a key with an empty value inside the group's section.
		 */
		int addAgent2IniGroup(byte[] in) {
			byte[] out = new byte[8];
			Arrays.fill(out, (byte) 0);
			out[0] = in[0];
			out[1] = in[1];
			writeInt2Byte(out, Command.CMD_ADD_GROUP_AGENT, 2, 2);

			if ((in[0] == 0) && (in[1] == 1)) { // supported cmd version
				String group = "";
				String agent = "";
				try {
					group = new String(in, 8,
							byte2Int(in, 4, 2), "UTF-16");

					agent = new String(in, 8 + byte2Int(in, 4, 2),
							byte2Int(in, 6, 2), "UTF-16");
				} catch (UnsupportedEncodingException e) {

				}

				m_mainObj.getIniHandler().setStringProperty(group, agent, "",
						null);

				m_mainObj.getIniHandler().save();

				try {
					sendPackage(output, out, 0, out.length);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			} else {
				writeInt2Byte(out, 0xfffe, 4, 2); // unsupported

				try {
					sendPackage(output, out, 0, 8);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			}
		}

		/**
		 * Same layout as addAgent2IniGroup; removes the agent key from the group's section and
		 * saves.
		 */
		int removeAgentIniGroup(byte[] in) {
			byte[] out = new byte[8];
			Arrays.fill(out, (byte) 0);
			out[0] = in[0];
			out[1] = in[1];
			writeInt2Byte(out, Command.CMD_REMOVE_GROUP_AGENT, 2, 2);

			if ((in[0] == 0) && (in[1] == 1)) { // supported cmd version

				String group = "";
				String agent = "";
				try {
					group = new String(in, 8,
							byte2Int(in, 4, 2), "UTF-16");

					agent = new String(in, 8 + byte2Int(in, 4, 2),
							byte2Int(in, 6, 2), "UTF-16");
				} catch (UnsupportedEncodingException e) {

				}

				m_mainObj.getIniHandler().removeProperty(group, agent);

				m_mainObj.getIniHandler().save();

				try {
					sendPackage(output, out, 0, out.length);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			} else {
				writeInt2Byte(out, 0xfffe, 4, 2); // unsupported

				try {
					sendPackage(output, out, 0, 8);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			}
		}

		/**
		 * Section, key and value byte lengths at 4-5, 6-7 and 8-9, then the three UTF-16 strings
		 * back to back from offset 10.
		 */
		int setIniProperty(byte[] in) {
			byte[] out = new byte[8];
			Arrays.fill(out, (byte) 0);
			out[0] = in[0];
			out[1] = in[1];
			writeInt2Byte(out, Command.CMD_SET_INI_PRO, 2, 2);

			if ((in[0] == 0) && (in[1] == 1)) { // supported cmd version

				String section = "";
				String key = "";
				String value = "";
				try {
					section = new String(in, 10,
							byte2Int(in, 4, 2), "UTF-16");
					key = new String(in, 10 + byte2Int(in, 4, 2),
							byte2Int(in, 6, 2), "UTF-16");
					value = new String(in, 10 + byte2Int(in, 4, 2)
							+ byte2Int(in, 6, 2), byte2Int(in, 8, 2), "UTF-16");
				} catch (UnsupportedEncodingException e) {

				}

				m_mainObj.getIniHandler().setStringProperty(section, key, value, null);

				m_mainObj.getIniHandler().save();

				try {
					sendPackage(output, out, 0, out.length);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			} else {
				writeInt2Byte(out, 0xfffe, 4, 2); 
				try {
					sendPackage(output, out, 0, 8);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			}
		}

		/**
		 * After the frame has been sent, nType 1 also asks m_jaldeRo to resend that device's
		 * notifications; a failed send returns before that request.
		 */
		void sendConnectNotify(String strIP, int nUid, int nType) {
			byte[] message = new byte[12 + strIP.length()]; // 4 header + 2
			// nType + 4 nUid
			// + 2 strLen
			Arrays.fill(message, (byte) 0);

			message[0] = (byte) VERSION_MAJOR;
			message[1] = (byte) VERSION_MINOR;
			writeInt2Byte(message, Command.CMD_CTLR_STAT_NOTIFY, 2, 2);
			writeInt2Byte(message, nType, 4, 2);
			writeInt2Byte(message, nUid, 6, 4);
			writeInt2Byte(message, strIP.length(), 10, 2);
			System.arraycopy(strIP.getBytes(), 0, message, 12, strIP.length());

			try {
				sendPackage(output, message);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			
			if (nType == 1) {
				m_mainObj.m_jaldeRo.reSendNotify(strIP);
			}
		}

		/**
		 * Sends one frame per event and stops at once when events are not registered or a send
		 * fails. Each carries "ip,uid,yyyy/MM/dd HH:mm:ss,index,severity,type,millis,text" from
		 * offset 16, with its length at 12-13.
		 */
		void sendEventNotify(String strIP, int nUid, ArrayList evt_List) {
			for (int i = 0; i < evt_List.size(); i++) {
				Event evt = (Event) evt_List.get(i);

				if (!m_bnotify) {
					break;
				}

				EventTime evtTime = evt.evtTime;
				// Each %02d pads to two digits, so month 3 becomes "03" and the time stays
				// fixed-width.
				String time = evtTime.year + "/"
				+ (new PrintfFormat("%02d").sprintf(evtTime.month))
				+ "/"
				+ (new PrintfFormat("%02d").sprintf(evtTime.day))
				+ " "
				+ (new PrintfFormat("%02d")
						.sprintf(evtTime.hour))
						+ ":"
						+ (new PrintfFormat("%02d")
								.sprintf(evtTime.minute))
								+ ":"
								+ (new PrintfFormat("%02d")
										.sprintf(evtTime.second));
				String time_str = strIP + "," + Integer.toString(nUid);
				time_str = time_str + "," + time;
				String passStr = time_str + "," + evt.index + ","
				+ evt.evtTime.severity + "," + evt.evtType
				+ "," + evt.getTimeInMillSecs() + ","
				+ evt.evtString;

				byte[] message = new byte[16 + passStr.length()];
				Arrays.fill(message, (byte) 0);

				message[0] = (byte) VERSION_MAJOR;
				message[1] = (byte) VERSION_MINOR;
				writeInt2Byte(message, Command.CMD_EVT_NOTIFY, 2, 2);
				writeInt2Byte(message, passStr.length(), 12, 2);
				System.arraycopy(passStr.getBytes(), 0, message, 16,
						passStr.length());

				try {
					sendPackage(output, message);

				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
			}
		}
		
		/**
		 * Module id at 4-7, status at 8-9, reason length at 10-11 and reason from 12; a null
		 * reason is sent with length 0.
		 */
		void sendServiceStatusChangeNotify(int mod, int status, String reason) {
			int tmpLen = reason != null ? reason.length() : 0;
			byte[] message = new byte[12+tmpLen]; 
			Arrays.fill(message, (byte) 0);
			
			message[0] = (byte) VERSION_MAJOR;
			message[1] = (byte) VERSION_MINOR;
			writeInt2Byte(message, Command.CMD_SERVICE_STAT_NOTIFY, 2, 2);
			writeInt2Byte(message, mod, 4, 4);
			writeInt2Byte(message, status, 8, 2);
			writeInt2Byte(message, tmpLen, 10, 2);
			if (tmpLen > 0)
				System.arraycopy(reason.getBytes(), 0, message, 12, reason.length());

			try {
				sendPackage(output, message);

			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}

		/**
		 * Module at byte 4, server mode at 5, device uid at 6-7, current epoch milliseconds at
		 * 8-15, the message offset (20) at 16-17, the length at 18-19 and the text from 20. A send
		 * failure is printed and the client stays connected.
		 */
		void sendRemoteLogNotify(int mod, int serverMode, int devUid, String message) {

			int tmpLen = message != null ? message.length() : 0;
			int index = 20;
			byte[] aryNotify = new byte[index + tmpLen];
			Arrays.fill(aryNotify, (byte) 0);
			aryNotify [0] = (byte) VERSION_MAJOR;
			aryNotify [1] = (byte) VERSION_MINOR;
			writeInt2Byte(aryNotify, Command.CMD_REMOTE_LOG_NOTIFY, 2, 2);
			aryNotify [4] = (byte) mod;
			aryNotify [5] = (byte) serverMode;
			writeInt2Byte(aryNotify, devUid, 6, 2);
			log.debug("MIlli "+Calendar.getInstance().getTimeInMillis());
			writeInt2Byte(aryNotify, Calendar.getInstance().getTimeInMillis(), 8, 8);
			writeInt2Byte(aryNotify, index, 16, 2);
			writeInt2Byte(aryNotify, tmpLen, 18, 2);
			if (tmpLen != 0){
				System.arraycopy(message.getBytes(), 0, aryNotify, index, tmpLen);
			}
			try {
				sendPackage(output, aryNotify);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Version 0.1: action 0 asks the PHONEHOME service to send a verification. A missing
		 * service or a non-zero result writes -1, which the 2-byte field holds as 0xffff. Any
		 * other action is answered with status 0 and does nothing.
		 */
		public int phoneHomeAction(byte[] in) {
			int action = byte2Int(in, 4, 2);
	
			final byte[] aryOut = new byte[8];
			Arrays.fill(aryOut, (byte) 0);
			aryOut[0] = in[0];
			aryOut[1] = in[1];
			writeInt2Byte(aryOut, Command.CMD_PHONE_HOME, 2, 2);
			
			if ((in[0] == 0) && (in[1] == 1)) { // supported cmd version
				int result = 0;
				
				if (action == 0) {	// send "verification"
			        PhoneHome ph = (PhoneHome) NpcMain.m_serviceMap.get("PHONEHOME");
			        if (ph != null) {
			        	if (ph.sendVerification() != 0) {
			        		result = -1;
			        	}
			        }
					else 
						result = -1;
				}
				
				try {
					writeInt2Byte(aryOut, result, 4, 2);	// note result
					sendPackage(output, aryOut);
					return 1;
				} catch (Exception ex) {
					return -1;
				}
			}
			else {	// unsupported
				// 65534 is 0xfffe, the same unsupported status the other handlers use.
				writeInt2Byte(aryOut, 65534, 4, 2);
				try {
					sendPackage(output, aryOut);
					return 1;
				} catch (Exception e) {
					return -1;
				}
			}
		}
	}
	
	/**
	 * Reads file hc<devUid> written by saveDevImproperStatus and broadcasts it as custom message
	 * category 4, type 1, so only health-check clients get it. Returns 0 without sending when the
	 * file is missing, -1 when it cannot be opened and -2 on another read error.
	 */
	public int makeDeviceImproperStatusData(int devUid) {
		File statusFile = new File(NpcMain.FILE_PATH + File.separatorChar + "hc"+devUid);
		if(!statusFile.exists()) {
			return 0; 
		}
		FileInputStream input = null;
		try {
			input = new FileInputStream(statusFile);
			int available = input.available();
			// 20-byte prefix: device uid at 0-3, bytes 4-19 left zero, file contents from 20.
			byte[] statusData = new byte[available+20];
			Arrays.fill(statusData, (byte) 0);
			
			this.writeInt2Byte(statusData, devUid, 0, 4);
			
			input.read(statusData, 20, available);
			
			// A null slotIP selects the broadcast path with its per-client filters.
			sendServerCustomNotifyMsg(null, 4, 1, statusData, 0);	
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
		catch (IOException e) {
			e.printStackTrace();
			return -2;
		}
		
		return 0;
	}
	
	/**
	 * Creates the FILE_PATH folder (one level), deletes any earlier hc<id> file and writes the new
	 * bytes. Returns 0 on success, -1 when the file cannot be opened and -2 on a write error.
	 */
	public int saveDevImproperStatus(int id, byte[] value) {
		File folder = new File(NpcMain.FILE_PATH);
		File file = null;
		folder.mkdir();
		
		file = new File(NpcMain.FILE_PATH+File.separatorChar+"hc"+id);
		if(file.exists()) {
			file.delete();
		}
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(file);
			fOut.write(value);
			fOut.flush();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			return -1;
		}
		catch (IOException e) {
			e.printStackTrace();
			return -2;
		}
		
		return 0;
	}
}
