/*
 * Loads the agent's settings into this Properties table and keeps one static enabled flag per
 * notification module. LoadConfig seeds the defaults through initialize, restores ./config from
 * ./config1 when needed, promotes ./config.new over ./config, then reads ./config through
 * FileConverter or writes the built-in default text there, loads the text and caches every
 * *_ENABLED key. The cached flags are static, so IsEnabled and setEnabled share them across all
 * instances, and IsFailed compares them with the current property values. getNpcData and
 * addAgentIP walk the numbered AGENT_ADDRn keys from 1 up to the first missing one, and
 * write2BinFile stores the table back through FileConverter.
 */
package com.quadefen.Jnpc.utl;

import com.quadefen.Jnpc.ConfigUpdate;
import com.quadefen.Jnpc.NpcMain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * JNPC Config Handler
 * <p>implement the module of Config handler
 * @see	NpcMain
 */
public class ConfigHandler extends ConfigProperties {
	static Logger log = Logger.getLogger("jnpc_log");
	public static final int SEVERITY_LEVEL = 3;
    public static final int OFFICIAL_MODULE_COUNT = 12;
    /**
     * Module ids accepted by IsEnabled(int) and setEnabled; NPC has no flag there and is used as
     * the log module id in LoadIntKey.
     */
    public static final int  NPC			= 0;
    public static final int  LOG			= 1; /** Logging Message By File */
    public static final int  SNMP			= 2; /** SNMP Trap */
    public static final int  EMAIL			= 3; /** Send by email */
    public static final int  BROADCAST		= 4; /** Send by broadcast to console */
    public static final int  FAX			= 5; /** Send by Fax */
    public static final int  PAGER			= 6; /** Send by pager */
    public static final int  ICQ			= 7; /** Send by ICQ */
    public static final int  MSN			= 8; /** Send by MSN */
    public static final int  SMS			= 9; /** Send by SMS */
    public static final int  AUTODISCOVERY	= 10;
    public static final int  PHONEHOME		= 11; /** Send by email */

    /**
     * Static cache of each module's enabled state, false until LoadConfig or setEnabled sets it.
     */
    static boolean m_fax		= false;
    static boolean m_email		= false;
    static boolean m_broadcast	= false;
    static boolean m_log		= false;
    static boolean m_pager		= false;
    static boolean m_trap		= false;
    static boolean m_msn		= false;
    static boolean m_icq		= false;
    static boolean m_sms		= false;
    static boolean m_autoDiscovery	= false;
    static boolean m_phoneHome		= false;

    NpcMain m_NpcMain;
    /**
     * CRLF-separated Properties lines handed to initialize, and written to ./config when
     * ReadBinFile reports false.
     */
    String m_strDefaultCfg = 
		"#[NPC]\r\n"+
		"AGENT_CFG_UPDATE_PORT=58634\r\n"+
		"AGENT_ADMIN_PASSWORD=root\r\n"+
		"AGENT_GUEST_PASSWORD=\r\n\r\n"+

		"#[MSN]\r\n"+
		"MSN_ENABLED=Disable\r\n"+
		"MSN_SEVERITY=1\r\n"+
		"MSN_USERNAME=\r\n"+
		"MSN_PASSWORD=\r\n\r\n"+

		"#[ICQ]\r\n"+
		"ICQ_ENABLED=Disable\r\n"+
		"ICQ_SEVERITY=1\r\n"+
		"ICQ_NUMBER=\r\n"+
		"ICQ_PASSWORD=\r\n\r\n"+

		"#[LOG]\r\n"+
		"LOG_ENABLED=Disable\r\n"+
		"LOG_SMTP=\r\n"+
		"LOG_SMTP_PORT=25\r\n"+
		"LOG_SENDER_MAIL_BOX=\r\n"+
		"LOG_RECEIVER=\r\n"+
		"LOG_SEND_PERIOD=1\r\n"+
		"LOG_SMTP_AUTH_ACCOUNT=\r\n"+
		"LOG_SMTP_AUTH_PASSWORD=\r\n\r\n"+

		"#[SNMP_TRAP]\r\n"+
		"SNMP_ENABLED=Disable\r\n"+
		"SNMP_SEVERITY=1\r\n"+
		"SNMP_COMMUNITY=public\r\n\r\n"+

		"#--- For system integrators only, not for end users ---\r\n"+
		"SNMP_CHANGE_NON_PRINTABLE_CHARACTER=1\r\n"+
		"SNMP_LOCAL_HOST=\r\n"+
		"SNMP_SPECIFIC_TRAP_ID=1\r\n"+
		"SNMP_ENTERPRISE_OID=1.3.6.1.4.1.1714\r\n"+
		"#------------------------------------------------------\r\n\r\n"+

		"#[EMAIL]\r\n"+
		"EMAIL_ENABLED=Disable\r\n"+
		"EMAIL_SEVERITY=1\r\n"+
		"EMAIL_SUBJECT=RAID Event\r\n"+
		"EMAIL_SENDER_MAIL_BOX=\r\n"+
		"EMAIL_SMTP_SERVER=\r\n"+
		"EMAIL_SMTP_PORT=25\r\n"+
		"EMAIL_SMTP_AUTH_ACCOUNT=\r\n"+
		"EMAIL_SMTP_AUTH_PASSWORD=\r\n\r\n"+

		"#[PHONEHOME]\r\n"+
		"PHONEHOME_ENABLED=Enable\r\n"+
		"PHONEHOME_HEART_BEAT_ENABLED=Enable\r\n"+
		"PHONEHOME_SMTP_SERVER=\r\n"+
		"PHONEHOME_SMTP_PORT=25\r\n"+
		"PHONEHOME_SMTP_AUTH_ACCOUNT=\r\n"+
		"PHONEHOME_SMTP_AUTH_PASSWORD=\r\n"+
		"PHONEHOME_SENDER_MAIL_BOX=\r\n"+
		"PHONEHOME_COMPANY=\r\n"+
		"PHONEHOME_CONTACT_PERSON=\r\n"+
		"PHONEHOME_CONTACT_PHONE=\r\n\r\n"+

		"#[BROADCAST]\r\n"+
		"BROADCAST_ENABLED=Disable\r\n"+
		"BROADCAST_SEVERITY=1\r\n\r\n"+

		"#[FAX]\r\n"+
		"FAX_ENABLED=Disable\r\n"+
		"FAX_SEVERITY=1\r\n"+
		"FAX_MAXCONUT=1\r\n"+
		"FAX_DEVICE=\r\n"+
		"FAX_LOCAL_STATION_ID=\r\n\r\n"+

		"#[PAGER]\r\n"+
		"PAGER_ENABLED=Disable\r\n"+
		"PAGER_SEVERITY=1\r\n\r\n"+

		"#[SMS]\r\n"+
		"SMS_ENABLED=Disable\r\n"+
		"SMS_SEVERITY=1\r\n"+
		"SMS_COM_PORT=1\r\n"+
		"SMS_PINCODE=\r\n"+
		"SMS_SEND_PERIOD=5000\r\n"+
		"SMS_RETRY_TIMES=3\r\n\r\n"+

		"#[AUTODISCOVERY]\r\n"+
		"AUTODISCOVERY_ENABLED=Disable\r\n"+
		"AUTODISCOVERY_SEVERITY=3\r\n"+
		"AUTODISCOVERY_RESCAN_TIME=0\r\n"+

		"#[REDUNDANCY]\r\n"+
		"REDUNDANCY_MOD_CURRENT_STATUS=\r\n"+
		"#[USER_DEFINE]\r\n";
    /**
     * Set by LoadConfig to the text that load parses, either the default text or the converted
     * file content.
     */
    ByteArrayInputStream m_cfgStream = null;
    /**
	* ConfigHandler constructor
	* @param		npcmain  point to NpcMain
	*/
	public ConfigHandler(NpcMain npcmain)
	{
		m_NpcMain = npcmain;
	}

	public boolean LoadConfig()
	{
		File file=null;

		// Fills the separate prop table from the default text, not this table, so keys missing
		// from ./config stay missing here.
		initialize(m_NpcMain, m_strDefaultCfg);
		file = new File("./config");
		
		// File.length returns 0 for a missing file as well, so a missing or empty ./config is
		// replaced by a copy of ./config1 when that file exists.
		if( file.length() == 0 ){
			file.delete();
			if( new File("./config1").exists() ) {
				try {
					FileInputStream fis = new FileInputStream("./config1");
					// The buffer is sized from available() and filled by a single read call.
					byte[] cfgbuffer = new byte[fis.available()];
					fis.read(cfgbuffer);
					fis.close();

					FileOutputStream fos = new FileOutputStream("./config");
					fos.write(cfgbuffer);
					fos.close();
				} catch (FileNotFoundException ex) {
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		
		try {
			FileConverter converter = new FileConverter();

			//Check Redundancy Backup Unit
			file = new File("./config.new");
			// A pending ./config.new marks this unit as the redundant backup and replaces ./config
			// by delete then rename, so the read below sees the new content.
			if( file.exists() ) {
				m_NpcMain.m_bRedundantBackupUnit = true;
				file = new File("./config");
				if( file.exists() ) {
					file.delete();
				}
				file = new File("./config.new");
				file.renameTo( new File("./config"));
			}

			// When ReadBinFile reports false, the default text is parsed and written out as
			// ./config so the next start finds a file; otherwise the converter's text is loaded.
			if(converter.ReadBinFile("./config") == false){
				m_cfgStream = new ByteArrayInputStream(m_strDefaultCfg.getBytes());
				converter.ReadInputStream(m_cfgStream);
				converter.Write2BinaryFile("./config");
			} else{
				m_cfgStream = new ByteArrayInputStream(converter.getTextString().getBytes());
			}
			load(m_cfgStream);
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}

        // With the default text only PHONEHOME_ENABLED=Enable turns true; every other module reads
        // Disable and stays false.
        m_fax			= LoadBooleanKey("FAX_ENABLED");
        m_email			= LoadBooleanKey("EMAIL_ENABLED");
        m_broadcast		= LoadBooleanKey("BROADCAST_ENABLED");
        m_log			= LoadBooleanKey("LOG_ENABLED");
        m_pager			= LoadBooleanKey("PAGER_ENABLED");
        m_trap			= LoadBooleanKey("SNMP_ENABLED");
        m_msn			= LoadBooleanKey("MSN_ENABLED");
        m_icq			= LoadBooleanKey("ICQ_ENABLED");
        m_sms			= LoadBooleanKey("SMS_ENABLED");
        m_autoDiscovery = LoadBooleanKey("AUTODISCOVERY_ENABLED");
        m_phoneHome     = LoadBooleanKey("PHONEHOME_ENABLED");

		return true;
	}

	/**
	 * Only the exact, case-sensitive values "1" and "Enable" give true; a missing key, an empty
	 * value, "Disable", "enable" or "true" all give false.
	 */
	public boolean LoadBooleanKey(String key)
	{
		String s=getProperty(key, "");
		if(s.length()==0) return false;
		if(s.compareTo("1")==0) return true;
		if(s.compareTo("Enable")==0) return true;
		if(s.compareTo("Disable")==0) return false;
		return false;
	}

	/**
	 * Returns 0 for a missing or empty value and -1 after logging when Integer.parseInt rejects
	 * it, so "80a" logs a message and yields -1.
	 */
	public int LoadIntKey(String key)
	{
		String s=getProperty(key, "");
		if(s.length()==0) return 0;
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException ex){
			NpcMain.writeLog(NPC, NpcMain.LOG_NONE, 
				0, false,  key+" value is not a valid integer!");
			
			return -1;
		}
	}
	/**
	* check if the module enabled
	* @param		module  module ID
	*/
	public boolean IsEnabled(int module)
	{
		boolean result=false;

		// NPC and any unknown id fall through to default and return false.
		switch (module) {
		case LOG:	result = m_log;break;
		case SNMP:	result = m_trap;break;
		case EMAIL:	result = m_email;break;
		case BROADCAST:	result = m_broadcast;break;
		case FAX:	result = m_fax;break;
		case PAGER:	result = m_pager;break;
		case ICQ:	result = m_icq;break;
		case MSN:	result = m_msn;break;
		case SMS:	result = m_sms;break;
		case AUTODISCOVERY:	result = m_autoDiscovery;break;
		case PHONEHOME:	result = m_phoneHome;break;
		default:
		}
		return result;
	}

	/**
	 * True when the cached flag differs from the property now in the table, so setEnabled(FAX,
	 * true) with FAX_ENABLED=Disable makes IsFailed("FAX") true; unknown names give false.
	 */
	public boolean IsFailed(String module)
	{
		boolean result=false;

		if(module.compareTo("LOG")==0 )
		{
			result =m_log != LoadBooleanKey("LOG_ENABLED");
		}
		else if(module.compareTo("SNMP")==0 )
		{
			result =m_trap != LoadBooleanKey("SNMP_ENABLED");
		}
		else if(module.compareTo("EMAIL")==0 )
		{
			result =m_email != LoadBooleanKey("EMAIL_ENABLED");
		}
		else if(module.compareTo("BROADCAST")==0 )
		{
			result =m_broadcast != LoadBooleanKey("BROADCAST_ENABLED");
		}
		else if(module.compareTo("FAX")==0 )
		{
			result =m_fax != LoadBooleanKey("FAX_ENABLED");
		}
		else if(module.compareTo("PAGER")==0 )
		{
			result =m_pager != LoadBooleanKey("PAGER_ENABLED");
		}
		else if(module.compareTo("ICQ")==0 )
		{
			result =m_icq != LoadBooleanKey("ICQ_ENABLED");
		}
		else if(module.compareTo("MSN")==0 )
		{
			result =m_msn != LoadBooleanKey("MSN_ENABLED");
		}
		else if(module.compareTo("SMS")==0 )
		{
			result =m_sms != LoadBooleanKey("SMS_ENABLED");
		}
		else if(module.compareTo("AUTODISCOVERY")==0 )
		{
			result =m_autoDiscovery != LoadBooleanKey("AUTODISCOVERY_ENABLED");
		}
		else if(module.compareTo("PHONEHOME")==0 )
		{
			result =m_phoneHome != LoadBooleanKey("PHONEHOME_ENABLED");
		}

		return result;
	}

	/**
	* check if the module enabled
	* @param		module  module string
	*/
	public boolean IsEnabled(String module)
	{
		boolean result=false;

		// Names match exactly and case-sensitively, so "log" returns false; "SNMP" maps to the
		// trap flag.
		if(module.compareTo("LOG")==0 )
		{
			result = m_log;
		}
		else if(module.compareTo("SNMP")==0 )
		{
			result = m_trap;
		}
		else if(module.compareTo("EMAIL")==0 )
		{
			result = m_email;
		}
		else if(module.compareTo("BROADCAST")==0 )
		{
			result = m_broadcast;
		}
		else if(module.compareTo("FAX")==0 )
		{
			result = m_fax;
		}
		else if(module.compareTo("PAGER")==0 )
		{
			result = m_pager;
		}
		else if(module.compareTo("ICQ")==0 )
		{
			result = m_icq;
		}
		else if(module.compareTo("MSN")==0 )
		{
			result = m_msn;
		}
		else if(module.compareTo("SMS")==0 )
		{
			result = m_sms;
		}
		else if(module.compareTo("AUTODISCOVERY")==0 )
		{
			result = m_autoDiscovery;
		}
		else if(module.compareTo("PHONEHOME")==0 )
		{
			result = m_phoneHome;
		}

		return result;
	}
	/**
	* set a module if enabled
	* @param		module  module ID
	* @param		isEnable  true or false
	*/
	public static void setEnabled(int module, boolean isEnable)
	{
		switch (module) {
		case LOG:	m_log = isEnable;break;
		case SNMP:	m_trap = isEnable;break;
		case EMAIL:	m_email = isEnable;break;
		case BROADCAST:	m_broadcast = isEnable;break;
		case FAX:	m_fax = isEnable;break;
		case PAGER:	m_pager = isEnable;break;
		case ICQ:	m_icq = isEnable;break;
		case MSN:	m_msn = isEnable;break;
		case SMS:	m_sms = isEnable;break;
		case AUTODISCOVERY:	m_autoDiscovery = isEnable;break;
		case PHONEHOME:	m_phoneHome = isEnable;break;
		default:
		}
	}

	public void getNpcData(ArrayList addr, ArrayList port)
	{
		int index;
		
		// Both lists are cleared and then filled in step, so addr.get(i) pairs with port.get(i).
		addr.clear();
		port.clear();
		
		// Stops at the first missing AGENT_ADDRn, so with AGENT_ADDR1 and AGENT_ADDR3 only the
		// first is returned.
		for (index = 0;; index++)
		{
			String agentAddr = getProperty("AGENT_ADDR" + (index + 1));
			if(agentAddr==null) break;
			addr.add(agentAddr);
			int portNum = LoadIntKey("AGENT_PORT" + (index + 1));
			// A missing port reads as 0 and a non-numeric one as -1; both fall back to
			// NpcMain.AGENT_PORT.
			if(portNum==0 || portNum==-1) portNum = NpcMain.AGENT_PORT;
			port.add(new Integer(portNum));
		}
	}

	/**
	* write configuration data to binary file
	* @param		filename file name
	*/
	public void write2BinFile(String filename)
	{
		FileConverter converter = new FileConverter();
		ByteArrayOutputStream ba=new ByteArrayOutputStream();


		try {
			// Serialises this table in Properties text form with no header comment; any failure is
			// printed and not passed to the caller.
			store(ba, null);
			converter.ReadInputStream(new ByteArrayInputStream(ba.toString().getBytes()));	
			converter.Write2BinaryFile(filename);
			ba.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	* add a IP to agent list
	* @param		ip agent's IP address
	*/
	public boolean addAgentIP(String ip)
	{
		// Holding ConfigUpdate.mutexAgent keeps concurrent additions from scanning and claiming
		// the same index.
		synchronized(ConfigUpdate.mutexAgent) {
			int i;
			boolean bExist = false;
			// Leaves i at the first free index, so with AGENT_ADDR1 and AGENT_ADDR2 present the
			// new address goes to AGENT_ADDR3.
			for(i=1;; i++ ) {
				String value = getProperty("AGENT_ADDR" + i);
				if(value==null) break;
				if(value.equals(ip)) bExist = true;
			}
			
			// An address already listed returns false and changes nothing.
			if( bExist == false) {
				m_NpcMain.setCfgVariable("AGENT_ADDR" + i, ip);
				m_NpcMain.ConfigUpdate("AGENT_ADDR" + i, ip, null);
				return true;
			}
		}
		return false;
	}

}
