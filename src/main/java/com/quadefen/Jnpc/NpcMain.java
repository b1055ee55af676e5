/*
 * Runs a notification agent as one background thread that watches storage controllers and passes
 * their events on to notification services and external plugin programs. The constructor resolves
 * the local address and IPv6 support, loads encrypt.ini and starts the thread; run() first tries
 * to set up redundancy from redundant.ini, then starts the NPC and polls a status command every
 * 100 ms to stop, restart or retry it. Starting creates the shared ConfigHandler, ConfigUpdate,
 * JnpcLog, the reflectively loaded services and one JaldeRo job per configured agent address.
 * Device events reach update(), which hands them to each enabled service by module id, then to
 * ConfigUpdate and then to the plugins. The static m_cfgHandler doubles as the running marker:
 * stopNPC sets it to null and the run loop restarts only when it is null.
 */
package com.quadefen.Jnpc;

import Redundancy.Redundancy;
import Redundancy.RedundantException;

import autoraidclass.Device;
import autoraidclass.event.Event;

import com.quadefen.Jnpc.tool.INIHandler;
import com.quadefen.Jnpc.utl.ConfigHandler;
import com.quadefen.Jnpc.utl.JnpcLog;
import com.quadefen.Jnpc.utl.ServiceBase;
import com.quadefen.Jnpc.utl.TempThread;
import com.quadefen.Jnpc.utl.TrayListener;
import com.gc.systray.SystemTrayIconManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import jaldero.ConnectJob;
import jaldero.DeviceHandler;
import jaldero.JaldeRo;
import jaldero.Tray;

import tool.PrintfFormat;
import tool.UnicodeProperties;

public class NpcMain extends Thread
{
	/**
	 * Debug trace logger used all through the class; it is separate from the timestamped JnpcLog
	 * file log that writeLog feeds.
	 */
	static Logger log = Logger.getLogger("jnpc_log");

	/**
	 * Runs once at class load and configures log4j from jnpc_log.properties in the working
	 * directory; any failure is ignored, so the class still loads with default log4j setup.
	 */
	static
	{
		try
		{
			PropertyConfigurator.configure("jnpc_log.properties");
		}
		catch(Exception err)
		{}
	}

	public static String JNPC_VERSION = "1.0.8.0";
	
	public static String CLIENT_VERSION ="1.1.01";
	
	public static String OS_STRING = "";
	public static String ENCRYPT_FILENAME = "encrypt.ini";
	public static String FILE_PATH = "file";
	// will check if IPv6 ready in NetworkInit
	public static boolean IPv6_ENABLE = true;
	/**
	 * These three flags and IPv6_ENABLE are packed into bits by makeServerMode.
	 */
	public static boolean NEW_SETTING_SUPPORT = false;
	public static boolean INI_ENABLE = true;
	public static boolean REMOTE_LOG_SUPPORT = false;
	
	public static boolean WIN_PLATFORM = false;
	
	/**
	 * Port used when a controller address is added at run time in agentUpdateProc; the start-up
	 * jobs take their ports from the configuration instead.
	 */
	public static int AGENT_PORT = 58632;	
	/**
	 * Default port for the redundancy link, used when redundant.ini has no REDUNDANCY_PORT;
	 * detectRedundancy also checks that it is free before building the Redundancy object.
	 */
	public static int REDUNDANCY_PORT = 58635;
	static boolean m_bConsoleLog = true;
	public static int AGENT_CONNECT_TIMEOUT = 15000;
	static int REDUNDANCY_CHECK_PERIOD = 2000;
	/**
	 * Packet size given to Redundancy: a 512-byte body plus the JnpcRedundancy header offset plus
	 * four more bytes.
	 */
	static int REDUNDANCY_PACK_SIZE = 512 + JnpcRedundancy.HEADER_OFFSET + 4;
	/**
	 * Values for m_nNpcStatusCmd, which the run loop reads every 100 ms and acts on.
	 */
	static int DO_NOTHING_STATUS = -1, 					// 无操作
			   DO_STOP_STATUS    = 0,					// 停止
			   DO_START_STATUS = 1,					    // 启动
			   DO_RETRY_STATUS = 2;						// 重试
	/**
	 * Values kept in autoDiscoveryStatus through its static setter and getter.
	 */
	public static int AUTODISCOVERY_IDLE = 0;
	public static int AUTODISCOVERY_SCANNING = 1;
	
	/* 日志记录类型 */
	public static int LOG_NONE = -1,
					  LOG_NOTIFY = 0,	// Information
				      LOG_WARN = 1,		// Warning
					  LOG_ERR = 2;		// Error
	static int autoDiscoveryStatus = AUTODISCOVERY_IDLE;
	
	/**
	 * Index a here matches SERVICE_CLASS[a], and the service's module id is a+2, which indexes
	 * LOG_MODULE_DESC and the ConfigHandler enabled flags; for example EMAIL (index 1) is module 3
	 * and bit 1<<3 in m_redCurStatus.
	 */
	public static String SERVICE_NAME[] = {"SNMP","EMAIL","BROADCAST","FAX","PAGER","ICQ","MSN","SMS","AUTODISCOVERY","PHONEHOME"};
	static String SERVICE_DESC[] = {"SNMP trap","Email","Broadcast","Fax","Pager","ICQ","MSN","SMS","Auto Discovery","Phone Home"};

	/**
	 * Loaded by name in runService; each class must extend ServiceBase and have a public
	 * constructor taking (NpcMain, Integer, String).
	 */
	String SERVICE_CLASS[] = {
		"com.quadefen.Jnpc.utl.SnmpTrap",
		"com.quadefen.Jnpc.utl.Email",
		"com.quadefen.Jnpc.utl.Broadcast",
		"com.quadefen.Jnpc.utl.Fax",
		"com.quadefen.Jnpc.utl.Pager",
		"com.quadefen.Jnpc.utl.Icq2k",
		"com.quadefen.Jnpc.utl.Msn",
		"com.quadefen.Jnpc.utl.Sms",
		"com.quadefen.Jnpc.utl.AutoDiscovery",
		"com.quadefen.Jnpc.utl.PhoneHome"
		};
	/**
	 * Indexed by the log_type passed to writeLog: 0 is System, 1 is the Jnpc Log and 2 to 11 are
	 * the services, so log_type must lie in 0..11.
	 */
	static String LOG_MODULE_DESC[] = {"System","Log","SNMP trap","Email","Broadcast","Fax","Pager","ICQ","MSN","SMS","Auto Discovery","Phone Home"};

	/**
	 * Both come from redundant.ini in detectRedundancy; the restart flag is only exposed through
	 * getRestartNpcMode.
	 */
	boolean m_bRedundantEnable = false, m_bRestartMode = false;
	/**
	 * Bit mask of running services in redundancy mode, with bit a+2 standing for SERVICE_NAME[a];
	 * SNMP and EMAIL together give 4 + 8 = 12. It is persisted as REDUNDANCY_MOD_CURRENT_STATUS.
	 */
	public int m_redCurStatus = 0;
	/**
	 * When true, the next initialize starts only the services whose bits are set in m_redCurStatus
	 * and then clears this flag.
	 */
	public boolean m_bRedundantBackupUnit = false;
	/**
	 * Command polled by run(); other threads change it through the synchronized setNpcStatusCmd.
	 */
	int m_nNpcStatusCmd = DO_NOTHING_STATUS;
	
	/**
	 * Created in initialize and set to null by stopNPC; writeLog checks it for null before sending
	 * remote log notifications.
	 */
	static ConfigUpdate m_dynCfg = null;
	public Redundancy m_redundant = null;
	/**
	 * Owns the controller connection jobs and the device thread group; startNPC replaces it when
	 * its thread is no longer alive.
	 */
	public JaldeRo m_jaldeRo = new JaldeRo(this);
	/**
	 * Service name to running ServiceBase; the init thread in runService fills it, and
	 * stopAllService empties it.
	 */
	public static HashMap m_serviceMap = new HashMap();
	/**
	 * Null while the NPC is stopped; the run loop and stopRootAgentService use that to choose
	 * between stopNPC and stopAllService.
	 */
	static ConfigHandler m_cfgHandler = null;
	/**
	 * File log thread; null whenever the Jnpc Log is off or failed to start.
	 */
	static JnpcLog m_log = null;
	/**
	 * Plugin label to a HashMap holding "program", "desc" and one entry per receiver, keyed by its
	 * config key plugin_<label>_recv<n>.
	 */
	HashMap m_pluginMap = new HashMap();
	
	String m_strEvtFile = "evtmsg.conf";
	String m_localIp;
	/**
	 * Parallel lists filled by getNpcData: entry k of m_agentPort is the port for the address at
	 * entry k of m_agentIp.
	 */
	public ArrayList m_agentIp = new ArrayList(), m_agentPort = new ArrayList();
	/**
	 * Peer addresses read from the REDUNDANCY1, REDUNDANCY2, ... keys of redundant.ini.
	 */
	public ArrayList m_redundantList = new ArrayList();
	/**
	 * Contents of encrypt.ini; setEncrypt, removeEncrypt and getEncrypt lock on this object around
	 * each access.
	 */
	UnicodeProperties m_encryptPrt = new UnicodeProperties();
	private INIHandler m_iniHandler = new INIHandler("setting.ini");

	/**
	 * Does the network and encrypt setup on the caller's thread, then start() runs run() on a new
	 * thread, so the constructor returns at once.
	 */
	public NpcMain()
	{
		NetworkInit();
		EncryptInit();
		try
		{
			log.debug("Localhost IP:" + m_localIp);
		}
		catch(Exception err)
		{
			log.debug("",err);
		}
		OS_STRING = System.getProperty("os.name");
		if (OS_STRING.startsWith("Windows"))
			WIN_PLATFORM = true;
		log.debug("OS: " + OS_STRING);
		
		try
		{
			log.debug("<<<<<<<<<<<<<<<<<<<<<<<  JNPC RootAgent start  >>>>>>>>>>>>>>>>>>>>>>");
		}
		catch(Exception err)
		{}
		// Called last, so run() sees the local address, encrypt values and platform flag already
		// set.
		start();
	}
	private synchronized void NetworkInit()
	{
		try
		{
			// Falls back to the loopback address when the local host name cannot be resolved.
			m_localIp = InetAddress.getLocalHost().getHostAddress();
		}
		catch (Exception err)
		{
			m_localIp = "127.0.0.1";
		}
		
		try
		{
			// an IPv6 literal can only be resolved when IPv6 is supported
			InetAddress.getByName("F800::1");
		}	
		catch (Exception err)
		{
			IPv6_ENABLE = false;
		}
		log.debug("IPv6_ENABLE is " + IPv6_ENABLE);
	}
	
	/**
	 * A missing encrypt.ini leaves the properties empty rather than stopping start-up; other read
	 * errors are only logged.
	 */
	private void EncryptInit()
	{
		log.debug("EncryptInit() is loading " + ENCRYPT_FILENAME);
		try
		{
			FileInputStream filestream = new FileInputStream(ENCRYPT_FILENAME);
			m_encryptPrt.load(filestream);
			filestream.close();
		}
		catch(FileNotFoundException notfound)
		{
			log.debug("encrypt.ini not found, use empty setting");
		}
		catch(IOException err)
		{
			log.debug("",err);
		}
	}
	
	public INIHandler getIniHandler()
	{
		return m_iniHandler;
	}
	
	/**
	 * ORs one bit per feature flag; with the default flags and IPv6 available this gives 1 | 4 =
	 * 5.
	 */
	public static int makeServerMode()
	{
		int serverMode = 0;
		
		if (IPv6_ENABLE) serverMode |= (1<<0); // 0x01
		if (NEW_SETTING_SUPPORT) serverMode |= (1<<1); // 0x02
		if (INI_ENABLE) serverMode |= (1<<2); // 0x04
		if (REMOTE_LOG_SUPPORT) serverMode |= (1<<3); // 0x08
				
		return serverMode;
	}
	
	/**
	 * Sets the key, then rewrites all of encrypt.ini; returns the previous value, "" when there
	 * was none, or null when the file cannot be opened or closed. A failed store is only logged
	 * and still returns the previous value.
	 */
	public String setEncrypt(String key,String value)
	{
		synchronized(m_encryptPrt)
		{
			String retObj = (String)m_encryptPrt.setProperty(key,value);
			try
			{
				FileOutputStream filestream = new FileOutputStream(ENCRYPT_FILENAME);
				try
				{
					m_encryptPrt.store(filestream,"Encrypt values");
				}
				catch(IOException err)
				{
					log.debug("setEncrypt() Save Encrypt value failed,",err);
				}
				filestream.close();
			}
			catch(Exception err)
			{
				log.debug("",err);
				return null;
			}
			return ((retObj==null)? "":retObj);
		}
	}
	
	/**
	 * Same rewrite as setEncrypt, but it always returns the removed value, or "" when the key was
	 * missing, even if writing the file fails.
	 */
	public String  removeEncrypt(String key)
	{
		synchronized(m_encryptPrt)
		{
			Object retObj = m_encryptPrt.remove(key);
			try
			{
				FileOutputStream filestream = new FileOutputStream(ENCRYPT_FILENAME);
				try
				{
					m_encryptPrt.store(filestream,"Encrypt values");
				}
				catch(IOException err)
				{
					log.debug("removeEncrypt() Save Encrypt value failed,",err);
				}
				filestream.close();
			}
			catch(Exception err)
			{
				log.debug("",err);
			}
			return ((retObj==null)? "":(String)retObj);
		}
	}
	
	/**
	 * Returns null for a missing key, unlike setEncrypt and removeEncrypt, which return "".
	 */
	public String getEncrypt(String key)
	{
		synchronized(m_encryptPrt)
		{
			return m_encryptPrt.getProperty(key);
		}
	}
	
	/**
	 * Walks from index maxpos-1 down to offset, writing each byte low nibble then high nibble,
	 * then reverses the whole buffer so bytes read in ascending order, high nibble first. A byte
	 * 0x3A gives "a3", which reverses to "3A". The separators also reverse, so a space comes
	 * before every byte whose index is a multiple of 16 and "\r\n" before every multiple of 32.
	 */
	public static void printHexBytes(byte[] data,int offset,int maxpos,String strDesp)
	{
		int i = 0;
		StringBuffer strBuff = new StringBuffer();
		for (i=data.length-1-(data.length-maxpos);i>=offset;i--)
		{
			strBuff.append(Integer.toHexString(data[i]&0x0F));
			strBuff.append(Integer.toHexString((data[i]&0xF0) >> 4));
			if (i%16==0)
				strBuff.append(' ');
			if (i%32==0)
				strBuff.append("\n\r");
		}
		strBuff.reverse();
		log.debug(strDesp+" "+strBuff.toString().toUpperCase());
	}
	
	public static boolean isIpFormat(String ipObj)
	{
		try
		{
			// A string that parses completely as an Integer, such as "42", is never taken as an
			// address.
			Integer.valueOf(ipObj);
			return false;
		}
		catch (Exception err)
		{}
		
		try
		{
			if ((ipObj==null) || (ipObj.length()==0))
				return false;
			
			if (ipObj.indexOf('%')!=-1)
				return false;
			
			if (ipObj.indexOf(':')==-1)
			{
				String retArr[] = ipObj.split("[.]");
				boolean bErr = false;
				for(int a=0;a<retArr.length;a++)
				{
					try
					{
						Integer.valueOf(retArr[a]);
					}
					catch (Exception err)
					{
						bErr = true;
						break;
					}
				}
				if (!bErr)
					return isValidIPV4(ipObj);
				else
					return ipObj.matches("[\\w-]+(\\.[\\w-]+)*"); // a host name: no empty label
			}
			InetAddress.getByName(ipObj);
			
			return true;
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
		return false;
	}
	
	public static boolean isValidIPV4(String ipObj)
	{			
		if (ipObj.matches ("^[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}\\.[\\d]{1,3}$"))
		{
			boolean bResult = true;
			String retArr[] = ipObj.split("[.]");
			short data = 0;
			
			for(int a=0;a<retArr.length;a++)
			{
				data = Short.valueOf(retArr[a]);	
				if ( (data < 0) || (data > 255))
				{
					bResult = false;
					break;
				}
			}
			
			return bResult;
		}
		
		return false;
	}	
	
	public String getLocalIP()
	{
		return m_localIp;
	}
	
	/**
	 * Changes only the in-memory configuration; saveCfg2BinFile must follow for the change to
	 * reach ./config.
	 */
	public void setCfgVariable(String varname,String varvalue)
	{
		m_cfgHandler.setProperty(varname,varvalue);
		log.debug("Add/Set variable: " + varname + ", value: " + varvalue);
	}
	
	public void removeCfgVariable(String varname)
	{
		m_cfgHandler.remove(varname);
	}
	
	/**
	 * A name that already exists returns 50000 and changes nothing. Otherwise it adds the map
	 * entry and the keys plugin_<name>_desc, _label and _program (for name "pg": plugin_pg_desc
	 * and so on), then saves once and returns 0.
	 */
	public int addPlugin(String name,String desc,String application)
	{
		if (m_pluginMap.get(name) != null)
			return 50000;
		
		addPluginInfo2Map(name,desc,application);
		
		String strKey = "plugin_" + name + "_desc";
		setCfgVariable(strKey,desc);
		log.debug("Create plugin variable: " + strKey + ", value: " + desc);
		
		strKey = "plugin_" + name + "_label";
		setCfgVariable(strKey,name);
		
		log.debug("Create plugin variable: " + strKey + ", value: " + name);
		strKey = "plugin_" + name + "_program";
		setCfgVariable(strKey,application);
		
		log.debug("Create plugin variable: " + strKey + ", value: " + application);
		saveCfg2BinFile();
		return 0;
	}
	
	/**
	 * Ignores unknown plugins. The receiver is stored under the same new key both in the config
	 * and in the plugin's info map, which lets it be found in either place later.
	 */
	public void addPluginRecv(String name,String receiver)
	{
		Object objPlugin = m_pluginMap.get(name);
		if (objPlugin == null)
			return;
		HashMap pluginInfo = (HashMap)objPlugin;
		
		String strKey = null;
		Random rand = new Random();
		
		// pick a random key that is not used yet
		for (;;)
		{
			// nextInt can be negative, so a key may look like plugin_pg_recv-123; the loop keeps
			// drawing until the key is not in the config yet.
			int randkey = rand.nextInt();
			strKey = "plugin_" + name + "_recv" + randkey;
			if (cfgHandler().getProperty(strKey) == null)
				break;
		}
		
		setCfgVariable(strKey,receiver);
		log.debug("Create plugin variable: " + strKey + ", value: " + receiver);
		pluginInfo.put(strKey,receiver);
		
		saveCfg2BinFile();
		
		return;
	}
	
	/**
	 * Appends one entry per plugin to each of the three caller lists, in the same HashMap order,
	 * so index k of each list describes the same plugin.
	 */
	public void getPluginInformation(ArrayList names,ArrayList descs,ArrayList applications)
	{
		Set sets = m_pluginMap.keySet();
		String name = null;
		HashMap info = null;
		Iterator it = sets.iterator();
		while (it.hasNext())
		{
			name = (String)it.next();
			info = (HashMap)m_pluginMap.get(name);
			names.add(name);
			descs.add(info.get("desc"));
			applications.add(info.get("program"));
		}
	}
	
	/**
	 * Returns every value in the plugin's map except program and desc, that is its receivers;
	 * returns null for an unknown plugin.
	 */
	public ArrayList getPluginReceivers(String name)
	{
		HashMap info = (HashMap)m_pluginMap.get(name);
		if (info==null)
			return null;
		
		ArrayList fullrcverlist = new ArrayList();
		Set sets = info.keySet();
		Iterator it = sets.iterator();
		String key = null;
		String value = null;
		while (it.hasNext())
		{
			key = (String)it.next();
			value = (String)info.get(key);
			if (key.equals("program") || key.equals("desc"))
			{
				continue;
				
			}	
			fullrcverlist.add(value);
		}
		return fullrcverlist;
	}
	
	/**
	 * Removes at most one matching entry from the map and at most one recv key from the config.
	 * The config is saved only when a matching key is found there.
	 */
	public void removePluginRecv(String name,String receiver)
	{
		HashMap info = (HashMap)m_pluginMap.get(name);
		
		if (info!=null)
		{
			Set sets = info.keySet();
			Iterator it = sets.iterator();
			String key = null;
			String value = null;
			
			while (it.hasNext())
			{
				key = (String)it.next();
				value = (String)info.get(key);
				if (value.equals(receiver))
				{
					info.remove(key);
					break;
				}
			}
		}
		Enumeration enu = m_cfgHandler.keys();
		String key = null;
		while (enu.hasMoreElements())
		{
			key = (String)enu.nextElement();
			if (key.startsWith("plugin_"+name+"_recv"))
			{
				if (m_cfgHandler.getProperty(key).equals(receiver))
				{
					m_cfgHandler.remove(key);
					log.debug("Delete plugin variable: " + key + ", value: " + receiver);
					saveCfg2BinFile();
					return;
				}
			}
		}
		return;
	}
	
	/**
	 * Removes the plugin's map entry, its three fixed keys and every key starting with
	 * plugin_<name>_recv, then writes the config file once.
	 */
	public void removePlugin(String name)
	{
		m_pluginMap.remove(name);
		String strKey = "plugin_" + name + "_desc";
		removeCfgVariable(strKey);
		log.debug("Delete plugin variable: " + strKey);
		strKey = "plugin_" + name + "_label";
		removeCfgVariable(strKey);
		log.debug("Delete plugin variable: " + strKey);
		strKey = "plugin_" + name + "_program";
		removeCfgVariable(strKey);
		log.debug("Delete plugin variable: " + strKey);
		
		Enumeration enu = m_cfgHandler.keys();
		String key = null;
		while (enu.hasMoreElements())
		{
			key = (String)enu.nextElement();
			if (key.startsWith("plugin_"+name+"_recv"))
			{
				log.debug("Delete plugin variable: " + key + ", value: " + m_cfgHandler.get(key));
				m_cfgHandler.remove(key);
			}
		}
		saveCfg2BinFile();
	}
	
	/**
	 * Synchronized, so concurrent callers never write ./config at the same time through this
	 * object.
	 */
	public synchronized void saveCfg2BinFile()
	{
		log.debug("saveCfg2BinFile");
		m_cfgHandler.write2BinFile("./config");
	}
	
	/**
	 * Checks that each byte of the default-charset encoding is an ASCII digit; an empty string
	 * gives true, and non-ASCII characters give false.
	 */
	public static boolean isNumberic(String strObj)
	{
		byte[] byteArr = strObj.getBytes();
		for(int a=0;a<byteArr.length;a++)
		{
			if (byteArr[a]<0x30 || byteArr[a]>0x39)
				return false;
		}
		return true;
	}
	
	/**
	 * Builds "YYYY/MM/DD AM hh:mm:ss" on a 12-hour clock. The month has 1 added because Calendar
	 * counts months from 0, and HOUR runs 0..11, so 1:05:09 in the afternoon prints "PM 01:05:09"
	 * and noon prints "PM 00:...".
	 */
	public static String generateDateTimeString()
	{
		Calendar currTime = new GregorianCalendar();
		String strMonth = (new PrintfFormat("%02d")).sprintf(currTime.get(Calendar.MONTH)+1);
		String strDay = (new PrintfFormat("%02d")).sprintf(currTime.get(Calendar.DATE));
		String strHour = (new PrintfFormat("%02d")).sprintf(currTime.get(Calendar.HOUR));
		String am_pm = currTime.get(Calendar.AM_PM)==0? "AM":"PM";
		String strMin = (new PrintfFormat("%02d")).sprintf(currTime.get(Calendar.MINUTE));
		String strSec = (new PrintfFormat("%02d")).sprintf(currTime.get(Calendar.SECOND));
		
		String strYMD = currTime.get(Calendar.YEAR)+"/"+strMonth+"/"+strDay;
		String strHMS = strHour+":"+strMin+":"+strSec;
		
		return strYMD+" "+am_pm+" "+strHMS;
	}
	
    /**
     * Always writes the module-prefixed text to the debug log. With no file log and console
     * logging off it returns early, which also skips the remote notification. Otherwise it writes
     * the timestamped line to the file log and sends a remote notification through ConfigUpdate
     * when bRemoteNotify is set and ConfigUpdate exists.
     */
    public static void writeLog(int log_type,int status,int target_id,boolean bRemoteNotify,String content)
	{		
		String output = LOG_MODULE_DESC[log_type]+":"+content;
		log.debug(output);

		if (m_log==null && !m_bConsoleLog)
			return;
		
		output = generateDateTimeString()+" "+output;
		if (m_log != null)
			m_log.write2Log(output);
		if (bRemoteNotify)
		{
			if (m_dynCfg != null)
				m_dynCfg.remoteLogNotify(log_type,status,target_id,content);
		}
		
		if (m_bConsoleLog)
			log.debug(output);
	}
    
    /**
     * Logs only the exception message, under module 0 (System) with status LOG_ERR, and sends no
     * remote notification.
     */
    public static void writeLog(Exception err)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(bos);
		err.printStackTrace(ps);
		writeLog(0,LOG_ERR,0,false,err.getMessage());
		ps.close();
	}
    
    /**
     * Lists each configured controller address as alive or inactive by comparing it with the
     * normalized addresses of the connected devices; a configured address matches only if it is
     * written in the same normalized form. Errors are printed, not thrown.
     */
    public void writeCtlrStatus()
    {
    	try
    	{
			ArrayList ctlrsArray = getControllers();	
			boolean isCtlrFound = false;
			if (ctlrsArray.size() == 0)
			{
				writeLog(0, LOG_NONE, 0, false, "No controller is alive.....");
			}
			else
			{
				// m_agentIp holds the configured controllers, ctlrsArray the currently connected ones;
				// log for each configured controller whether it is still connected
				for (int k = 0; k < m_agentIp.size(); k++)
				{
					String ip = (String)m_agentIp.get(k);
					for (int j = 0; j < ctlrsArray.size(); j++)
					{
						Device acLegacyCtlr = (Device)ctlrsArray.get(j);
						String actlrIP = acLegacyCtlr.getAgent().ip;
						actlrIP = NpcMain.convert2StandardIp(actlrIP);
						if (actlrIP.equals(ip))
						{
							isCtlrFound = true;
							writeLog(0, LOG_NONE, 0, false, "Controller IP " + ip + " is still alive.....");
							break;
						}
					}
					if (false == isCtlrFound)
					{
						writeLog(0, LOG_NONE, 0, false, "Controller IP " + ip + " is inactive.....");
					}
					isCtlrFound = false;
				}
			}    		
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}    
    }
	
	public static void main(String[] args)
	{
		new NpcMain();
	}
	
	/**
	 * Static access to the shared configuration; it returns null while the NPC is stopped.
	 */
	public static ConfigHandler cfgHandler()
	{
		return m_cfgHandler;
	}
	
	public Redundancy redundancyObj()
	{
		return m_redundant;
	}

	/**
	 * Closing JaldeRo ends its device connections; startNPC creates a new JaldeRo when the old one
	 * is no longer alive.
	 */
	public void killAllControllers()
	{
		m_jaldeRo.close();
	}
	
	/**
	 * Takes a snapshot of the device thread group and returns the devices of handlers that are not
	 * stopped and have a device. Array slots left empty when threads end in between are skipped by
	 * the instanceof test.
	 */
	public ArrayList getControllers()
	{
		ArrayList ctlrsArray = new ArrayList();
		
		Thread threads[] = new Thread[m_jaldeRo.deviceThreads.activeCount()];
		m_jaldeRo.deviceThreads.enumerate(threads);
		if (threads==null)
			return ctlrsArray;
		for(int a=0;a<threads.length;a++)
		{
			if (!(threads[a] instanceof DeviceHandler) || (((DeviceHandler)threads[a]).device == null))
				continue;
			
			DeviceHandler handler = (DeviceHandler)threads[a];
			
			if (!handler.isStopped())
			{
				if (handler.device==null)
					continue;
				ctlrsArray.add(handler.device);
			}
		}
		return ctlrsArray;
	}
	
	public boolean getRestartNpcMode()
	{
		return m_bRestartMode;
	}
	
	public ConfigUpdate getDynCfgObj()
	{
		return m_dynCfg;
	}
	// 统一IP地址格式：去掉IPv6地址中%之后的部分并转为大写
	public static String convert2StandardIp(String ip)
	{
		// Returns "" for null, empty or unresolvable input. A host name resolves to its address,
		// and an IPv6 address comes back uncompressed, without its scope and in upper case, so
		// "fe80::1%eth0" becomes "FE80:0:0:0:0:0:0:1".
		if (ip == null || ip.length() == 0)
			return "";
		try
		{
			ip = InetAddress.getByName(ip).getHostAddress().split("%")[0].toUpperCase();
		}
		catch(UnknownHostException err)
		{
			err.printStackTrace();
			return "";
		}
		return ip;
	}
	
	/**
	 * Replaces any existing entry with a new map holding only program and desc, so receivers
	 * collected earlier for that name are dropped.
	 */
	public void addPluginInfo2Map(String plugName,String desc,String app)
	{
		HashMap pluginInfo = new HashMap();
		pluginInfo.put("program",app);
		pluginInfo.put("desc",desc);
		m_pluginMap.put(plugName,pluginInfo);
	}
		
	/**
	 * Two passes over the config keys. The first loads each plugin from its *_label key, skipping
	 * an empty label or program; the second gives each loaded plugin its non-empty recv keys.
	 */
	void queryPluginAndReceivers()
	{
		String label,description,application;
		//找到plugin关键字，读取之
		Enumeration enu = m_cfgHandler.keys();
		String key = null;
		while (enu.hasMoreElements())
		{
			key = (String)enu.nextElement();
			if (key.startsWith("plugin_") && key.endsWith("_label"))
			{
				label = m_cfgHandler.getProperty(key);
				description = m_cfgHandler.getProperty("plugin_"+label+"_desc");
				application = m_cfgHandler.getProperty("plugin_"+label+"_program");
				if (label.length()==0 || application.length()==0)
					continue;
				addPluginInfo2Map(label,description,application);
				log.debug("Plugin label "+label+",description "+description+", using application "+application+" is loaded...");
			}
		}
		
		//提取已经加入plugin的收件人
		Set sets = m_pluginMap.keySet();
		String labelname = null;
		Iterator it = sets.iterator();
		while (it.hasNext())
		{
			labelname = (String)it.next();
			HashMap labelHsh = (HashMap)m_pluginMap.get(labelname);
			
			enu = m_cfgHandler.keys();
			while (enu.hasMoreElements())
			{
				key = (String)enu.nextElement();
				if (key.startsWith("plugin_"+labelname+"_recv") && m_cfgHandler.getProperty(key).length()!=0)
					labelHsh.put(key,m_cfgHandler.getProperty(key));
			}
		}
	}
	
	/**
	 * Module id is arrIdx+2, as in LOG_MODULE_DESC. The service is built on the calling thread,
	 * but initialize() runs on its own thread, so a slow service does not hold up start-up.
	 */
	void runService(int arrIdx)
	{
		int mode = arrIdx + 2;
		try
		{
			Class loadedclass = Class.forName(SERVICE_CLASS[arrIdx]);
			Constructor constructor = loadedclass.getConstructor(new Class[]{NpcMain.class,Integer.class,String.class});
			ServiceBase service = (ServiceBase)constructor.newInstance(new Object[]{this, new Integer(mode),SERVICE_NAME[arrIdx]});
			
			// initialize the service in its own thread
			ArrayList arrCtrl = new ArrayList();
			arrCtrl.add(SERVICE_NAME[arrIdx]);
			arrCtrl.add(service);
			new TempThread(arrCtrl)
			{
				public void run()
				{
					String name = (String)getArgument(0);
					ServiceBase service = (ServiceBase)getArgument(1);
					log.debug("Service "+name+" initializing....");
					// Put into the map before initialize() so it can be reached by name during
					// initialization; on failure it is taken out again, the error is sent remotely
					// and the module flag is cleared.
					m_serviceMap.put(name,service);
					if(!service.initialize())
					{
						m_serviceMap.remove(name);
						writeLog(service.getModuleId(),LOG_ERR,0,true,"Service "+name+" initial failed");
						ConfigHandler.setEnabled(service.getModuleId(),false);
					}
				}
			}.start();
		}
		catch(ClassNotFoundException err)
		{ 
			// Each of these failures is only logged; the service never enters the map and the
			// other services still start.
			writeLog(mode,LOG_NONE,0,false,"Loading service "+SERVICE_NAME[arrIdx]+" class "+SERVICE_CLASS[arrIdx]+" failed, server shutdown");
		}
		catch(NoSuchMethodException e) 
		{ 
			writeLog(mode,LOG_NONE,0,false,"Service class loading: A matching method is not found."); 
		}
		catch(SecurityException e) 
		{ 
			writeLog(mode,LOG_NONE,0,false,"Service class loading: Access to the information is denied."); 
		}
		catch(Exception e)
		{
			log.debug("",e);
		}
	}
	
	/**
	 * Order matters: ConfigUpdate must start first, because a failure there makes startNPC end the
	 * process; then plugins, the Jnpc Log if module 1 is enabled, the services and finally the
	 * agent jobs.
	 */
	private boolean initialize()
	{
		m_dynCfg = new ConfigUpdate(this);
		if (!m_dynCfg.initialize())
			return false;
		m_dynCfg.start();
		
		// create plugin folder
		File plugin_folder = new File("." + File.separator + "plugin");
		if (!plugin_folder.exists())
			plugin_folder.mkdir();
		
		queryPluginAndReceivers();
		if (m_cfgHandler.IsEnabled(1))
			createJnpcLog();
		
		// Now enter the RootAgent service mode
	
		if (!m_bRedundantBackupUnit)
		{
			// 不启用冗余功能或启用冗余功能而且本机为冗余主控制器
			if (m_bRedundantEnable)
			{
				// A primary unit with redundancy on clears the persisted service mask before
				// starting services from the config flags.
				m_redCurStatus = 0;
				saveKeyValueAndSaveCfg2BinFile("REDUNDANCY_MOD_CURRENT_STATUS","0");
			}
			
			for(int a=0;a<SERVICE_NAME.length;a++)
			{
				if (!m_cfgHandler.IsEnabled(SERVICE_NAME[a]))
					continue;
				
				runService(a);
			}
		}
		else // 以冗余后备机方式运行
		{
			int mode = 0;
			for(int a=0;a<SERVICE_NAME.length;a++)
			{
				// Bit for module a+2; for a = 3 (FAX) this is 1 << 5 = 32.
				mode = 1 << (a+2);
				ConfigHandler.setEnabled(a+2, (m_redCurStatus & mode)==mode);	// the flags of ./config may name services not started
				if ((m_redCurStatus & mode)==mode)
					runService(a);
			}
		
			// Cleared so the next initialize starts services from the config flags again.
			m_bRedundantBackupUnit = false;
		}
		
		// Reloads the agent lists from the config; each address becomes a JaldeRo job on its
		// configured port.
		m_cfgHandler.getNpcData(m_agentIp,m_agentPort);
		for(int a=0;a<m_agentIp.size();a++)
		{
			log.debug("initialize addJob");
			m_jaldeRo.addJob((String)m_agentIp.get(a),((Integer)m_agentPort.get(a)).intValue());
		}
		
		// m_jaldeRo中记录Log
		m_jaldeRo.initLogList(m_agentIp);
		
		// refreshAll runs on its own thread so initialize returns without waiting for controller
		// connections.
		new Thread("JaldeRo refreshAll thrd")
		{ 
			public void run()
			{
				m_jaldeRo.refreshAll();
			} 
		}.start();

		return true;
	}
	
	public static Object removeService(String sname)
	{
		return m_serviceMap.remove(sname);
	}
	
	public synchronized void setNpcStatusCmd(int status)
	{
		m_nNpcStatusCmd = status;
	}
	
	/**
	 * Iterates over a copy of the values, so changes to the map during cleanup do not disturb the
	 * loop; the map is emptied afterwards.
	 */
	private void stopAllService()
	{
		if (m_serviceMap.values().size()==0)
			return;
		ArrayList servObjectArr = new ArrayList(m_serviceMap.values());
		ServiceBase service;
		for(int a=0;a<servObjectArr.size();a++)
		{
			service = (ServiceBase)servObjectArr.get(a);
			service.cleanup();
		}
		m_serviceMap.clear();
	}
	
	/**
	 * Stops the full NPC if it is running, or just the services, then interrupts the calling
	 * thread, which is not necessarily this NpcMain thread.
	 */
	public void stopRootAgentService()
	{
		if (m_cfgHandler != null)
			stopNPC();
		else
			stopAllService();
		
		try
		{
			currentThread().interrupt();
		}
		catch(Exception e)
		{}
	}

	/**
	 * Stops in order: services, ConfigUpdate, controller jobs. Setting m_cfgHandler to null last
	 * marks the NPC as stopped for the run loop.
	 */
	private void stopNPC()
	{
		stopAllService();
		if (m_dynCfg != null)
		{
			m_dynCfg.cleanup();
			m_dynCfg = null;
		}
		m_jaldeRo.close();
		m_cfgHandler = null;
	}
	
	private void startNPC()
	{
		log.debug("Jnpc Server version " + JNPC_VERSION);
		
		// The file ./.2 is deleted at each start if it exists.
		File fileRedundant = new File("./.2");
		if (fileRedundant.exists())
			fileRedundant.delete();
		
		if (!m_jaldeRo.isAlive())	// closed by a hand-over (or its port was held): it cannot listen or monitor again
			m_jaldeRo = new JaldeRo(this);
		m_cfgHandler = new ConfigHandler(this);
		// A config load failure is only logged; start-up continues with whatever ConfigHandler
		// holds.
		if (!m_cfgHandler.LoadConfig())
			writeLog(0,LOG_NONE,0,false,"Load RootAgent config failed!");
		else
			log.debug("Load RootAgent config successul!");
		
		checkAndFixFaxDevice();

		if (m_bRedundantEnable)
		{
			String strValue = cfgHandler().getProperty("REDUNDANCY_MOD_CURRENT_STATUS");
			// An empty stored status means no service bits; a value that does not parse is printed
			// and leaves the previous mask in place.
			if (strValue.length() == 0)
				m_redCurStatus = 0;
			else
			{
				try
				{
					m_redCurStatus = Integer.parseInt(strValue);
					log.debug("Current modlue status: " + m_redCurStatus);
				}
				catch(Exception err)
				{
					err.printStackTrace();
				}
			}
		}
		
		try
		{
			// A failed initialize ends the whole process with exit code -1.
			if (!initialize())
			{
				writeLog(0,LOG_NONE,0,false,"RootAgent initialize failed, program terminate");
				System.exit(-1);
			}
		}
		catch(Exception err)
		{
			err.printStackTrace();
		}
	}
	
	/**
	 * The text after AGENT_ADDR must be a non-negative integer ("AGENT_ADDR3" gives 3); otherwise
	 * it returns -1 after a remote error log. An unchanged value returns 0 at once. A changed
	 * value first removes the job for the old address, then adds a job for the new one on
	 * AGENT_PORT. An emptied value also deletes the old address from setting.ini.
	 */
	private int agentUpdateProc(String key,String value,String oldvalue)
	{
		int ctlrIdx;
		try
		{
			ctlrIdx = Integer.parseInt(key.substring("AGENT_ADDR".length()));
			if (ctlrIdx < 0)
				throw new NumberFormatException();
		}
		catch(NumberFormatException err)
		{
			writeLog(0,LOG_ERR,100,true,"Agent number error, configuration update abort");
			return -1;
		}
		ConnectJob c = null;
		if (oldvalue!=null)
		{
			if (value.compareTo(oldvalue)==0)		//some agent key's value dose not change
				return 0;
			
			// Locked on allJobs so the job list cannot change while it is searched and the
			// matching job removed.
			synchronized(m_jaldeRo.allJobs)
			{
				List allJobs = m_jaldeRo.allJobs;
				for(int a=0;a<allJobs.size();a++)
				{
					c = (ConnectJob)allJobs.get(a);
					if (c.ip.compareTo(oldvalue)==0)
					{
						m_jaldeRo.removeJob(c);
						c = null;
						break;
					}
				}
			}
			
			m_cfgHandler.getNpcData(m_agentIp,m_agentPort);
		}
		
		if (value.length()!=0)
		{
			m_cfgHandler.getNpcData(m_agentIp,m_agentPort);
			
			c = m_jaldeRo.addJob(value,AGENT_PORT);
			if (c!=null)
			{
				final ConnectJob jobObj = c;
				// Each new job is refreshed on its own thread, so the configuration update returns
				// without waiting for the connection.
				new Thread("JaldeRo refresh " + jobObj.ip + " thrd")
				{ 
					public void run()
					{
						m_jaldeRo.refresh(jobObj);
					}
				}.start();
			}
		}
		else
		{
			String groupName = m_iniHandler.getStringProperty(oldvalue,"Group");
			if (null != groupName)
			{
				m_iniHandler.removeProperty(groupName, oldvalue);				//删除AC group内指定IP
				m_iniHandler.removeSection(oldvalue);							//删除指定IP的section内容
				m_iniHandler.save();
			}
		}
	
		return 0;
	}
	
	/* mode相关操作 */
	public boolean setServiceStatus(String servName, boolean bFlag)
	{
		if (cfgHandler().IsEnabled(servName) == bFlag)
			return true;				 // do nothing

		if (servName.compareTo("LOG")==0)	// the Jnpc Log is no ServiceBase: started and stopped here
		{
			if (bFlag)
				createJnpcLog();
			else
				destroyJnpcLog();
			return true;
		}
		Object objBase = m_serviceMap.get(servName);
		if (bFlag && objBase==null)
		{
			for(int b=0;b<SERVICE_NAME.length;b++)
			{
				if (SERVICE_NAME[b].compareTo(servName)==0)
				{
					runService(b);
					return true;
				}
			}
			return true;
		}
		else if (!bFlag && objBase!=null)
		{
			ServiceBase servObj = (ServiceBase)objBase;
			servObj.cleanup();
			servObj = null;
		}
		
		return true;
	}
	
	/**
	 * Sets the value in memory and writes the whole config to ./config.
	 */
	public void saveKeyValueAndSaveCfg2BinFile(String strkey,String strValue)
	{
		setCfgVariable(strkey,strValue);
		saveCfg2BinFile();
	}
	
	/**
	 * The service is the key text before its first '_' ("EMAIL_SERVER" gives EMAIL), so a key
	 * without '_' makes substring throw. LOG keys and services that are not running give 0 without
	 * any check.
	 */
	public int ConfigCheck(String cfgKey, String cfgValue, String oCfgValue)
	{
		int nRet = 0;
		
		String serviceName = cfgKey.substring(0,cfgKey.indexOf("_"));
		if (serviceName.compareTo("LOG")!=0)
		{
			ServiceBase servObj = (ServiceBase)m_serviceMap.get(serviceName);

			if (servObj != null)
			{
				nRet = servObj.configCheck(cfgKey, cfgValue, oCfgValue);
			}
		}

		return nRet;
	}	

	/**
	 * Password keys go to ConfigUpdate; AGENT_ADDR keys go to agentUpdateProc, whose result is
	 * returned. Other keys go to the running service, except its own _ENABLED key; for the log,
	 * LOG_ENABLED is ignored, LOG_SEND_PERIOD restarts the log thread and the rest go to m_log.
	 * All other paths return 0.
	 */
	public int ConfigUpdate(String key, String newvalue, String oldvalue)
	{
		ServiceBase servObj = null;
		String serviceName = key.substring(0,key.indexOf("_"));
		
		if (key.compareTo("AGENT_ADMIN_PASSWORD")==0)
			m_dynCfg.setAdminPassword(newvalue);
		else if (key.compareTo("AGENT_GUEST_PASSWORD")==0)
			m_dynCfg.setGuestPassword(newvalue);

		if (key.startsWith("AGENT_ADDR"))
		{
			return agentUpdateProc(key,newvalue,oldvalue);
		}
		if (serviceName.compareTo("LOG")!=0)
		{
			// do nothing when close one service
			servObj = (ServiceBase)m_serviceMap.get(serviceName);
			if (key.compareTo(serviceName+"_ENABLED")!=0 && servObj!=null)
				servObj.updateNotify(key, newvalue, oldvalue);
		}
		else
		{
			if (key.compareTo("LOG_ENABLED")!=0) // do nothing when close log service
			{
				if (key.compareTo("LOG_SEND_PERIOD")==0)		//close old jnpcLog thread then create a new thread(new setting)
				{
					// Only a running log is destroyed; a new one is created either way, so it
					// picks up the new period.
					if (m_cfgHandler.IsEnabled(1)) 
						destroyJnpcLog();
					createJnpcLog();
				}
				else
				{
					if (m_log != null)
						m_log.variableUpdateProc(key, newvalue);
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * On Windows FAX_DEVICE is forced to empty; elsewhere it must be "1" or "2" and anything else
	 * becomes "1". A changed value is logged and saved. The returned port name is worked out but
	 * not stored: on Linux "2" gives id 1 and "ttyS1", on Solaris "ttyb", on AIX "tty1"; other
	 * systems get the number back and Windows gets "".
	 */
	public String checkAndFixFaxDevice()
	{
		int nFixed = 0;
		String strOrgFaxDevice = cfgHandler().getProperty("FAX_DEVICE");
		String strFaxDevice = strOrgFaxDevice;
		if (OS_STRING.startsWith("Windows"))
		{
			// check fax device, not empty means not windows
			if (strFaxDevice.length() != 0)
			{
				strFaxDevice = "";
				nFixed = 1;
			}
		}
		else // Linux or Unix
		{
			try
			{
				int nDevice = Integer.parseInt(strFaxDevice);
				if ((nDevice != 1) && (nDevice != 2))
				{	
					strFaxDevice = "1";
					nFixed = 1;
				}
			}
			catch (Exception ee)
			{
				// set default value
				strFaxDevice = "1";
				nFixed = 1;
			}
		}
		
		if (nFixed != 0)
		{
			writeLog(0, LOG_NONE, 0, false, "Smart fix Fax device from " + strOrgFaxDevice + " to " + OS_STRING + ": " + strFaxDevice);
			saveKeyValueAndSaveCfg2BinFile("FAX_DEVICE",strFaxDevice);
		}
		
		if (!OS_STRING.startsWith("Windows"))
		{
			int id = Integer.parseInt(strFaxDevice) - 1;
			if (OS_STRING.startsWith("Solaris") || OS_STRING.startsWith("SunOS"))
				strFaxDevice = "tty" + (char)(id + 'a');
			else if (OS_STRING.startsWith("Linux"))
			{
				if (strFaxDevice.startsWith("ttyS") == false)
					strFaxDevice = "ttyS" + id;
			}
			else if (OS_STRING.startsWith("AIX"))
			{
				if (strFaxDevice.startsWith("tty") == false)
					strFaxDevice = "tty" + id;
			}
		}
		return strFaxDevice;
	}
	
	/**
	 * The module flag is cleared first and set again only after the log thread starts, so a failed
	 * start leaves m_log null and the flag off.
	 */
	void createJnpcLog()
	{
		ConfigHandler.setEnabled(1,false);
		m_log = new JnpcLog(this,"jnpclog.txt");
		if (m_log.initialize())
		{
			m_log.start();
			ConfigHandler.setEnabled(1,true);
			log.debug("Jnpc Log start, duration is " + m_log.getSendTime() + " hour(s)");
		}
		else
		{
			log.debug("Jnpc Log start failed");
			m_log = null;
		}
		
	}
	
	/**
	 * Requires a non-null m_log; callers call it only when module 1 is flagged as enabled.
	 */
	void destroyJnpcLog()
	{		
		log.debug("Jnpc Log is terminated");
		m_log.closeJnpcLog();
		
		m_log = null;
		ConfigHandler.setEnabled(1,false);
	}
	
	/**
	 * Returns quietly where the system tray is not supported. run() calls it once, with the
	 * JaldeRo current at that moment.
	 */
	void startSystemTray()
	{
		if (!SystemTrayIconManager.initializeSystemDependent())
			return;
		SystemTrayIconManager tray = new SystemTrayIconManager(SystemTrayIconManager.loadImage("agent.ico"), "RootAgent Service Status");
		tray.addSystemTrayIconListener(new TrayListener(new DialogStatus(this)));
		tray.setVisible(true);
		new Tray(m_jaldeRo).init();
	}
	
	/**
	 * Returns 0 when redundancy is running and non-zero otherwise: -2 disabled or bad ENABLE, 1 no
	 * peers, -4 unresolvable peer, -5 redundant.ini unreadable or missing, -6 port still busy, -1
	 * Redundancy not created. On a non-zero result, run() starts the NPC directly.
	 */
	int detectRedundancy()
	{
		int port = REDUNDANCY_PORT,timeout = 1,timeIntvl = 5*60;
		boolean bMasterNPC = true;
		
		String ip = "";
		Properties props = new Properties();
		try
		{
			FileInputStream is = new FileInputStream("redundant.ini");
			props.load(is);
			m_redundantList.clear();
			
			try
			{
				m_bRedundantEnable = (Integer.parseInt(props.getProperty("ENABLE","0")) != 0);
				if (m_bRedundantEnable == false)
				{
					writeLog(0,LOG_NONE,0,false,"Redudancy system config set disable, redundant system not launch");
					return -2;
				}
			}
			catch (NumberFormatException err)
			{
				writeLog(0,LOG_ERR,1,true,"Redudancy system config ENABLE value is invalid, redundant system not launch");
				return -2;
			}
			
			try
			{
				m_bRestartMode = (Integer.parseInt(props.getProperty("RESTART_MODE","0")) != 0);
			}
			catch(NumberFormatException err)
			{
				m_bRestartMode = false;
				writeLog(0,LOG_ERR,2,true,"Redudancy system invalid RESTART_MODE value, using default");
			}
			
			int a = 0;
			for(;;)
			{
				// Peers are read as REDUNDANCY1, REDUNDANCY2, ... up to the first missing number,
				// so with REDUNDANCY1 and REDUNDANCY3 only the first is used.
				ip = props.getProperty("REDUNDANCY"+(a+1));
				if (ip!=null)
				{
					InetAddress.getByName(ip);
					m_redundantList.add(ip);
					a++;
					continue;
				}
				
				break;
			}
			if (m_redundantList.size()==0)
				return 1;
			
			String intStr = props.getProperty("REDUNDANCY_PORT", new Integer(REDUNDANCY_PORT).toString());
			port = Integer.parseInt(intStr);
			
			intStr = props.getProperty("REDUNDANCY_CONN_TIMEOUT_TIMES","1");
			timeout = Integer.parseInt(intStr);
			
			intStr = props.getProperty("REDUNDANCY_CFG_SYNC_SEC", "300");
			timeIntvl = Integer.parseInt(intStr);
			
			intStr = props.getProperty("REDUNDANCY_ROLE", "master");
			// Any role other than exactly "master" makes this unit the backup.
			bMasterNPC = intStr.equals("master");
			
		}
		catch(NumberFormatException err)
		{
			// Values read before the bad number keep their parsed values and the rest keep their
			// defaults; a bad REDUNDANCY_PORT leaves 58635, one timeout, 300 s and the master
			// role.
			writeLog(0,LOG_ERR,3,true,"Redundancy: Invalid format of redandancy value, using default");
		}
		catch(UnknownHostException err)
		{
			writeLog(0,LOG_ERR,4,true,"Redudancy IP is invalid, redundant system not launch");
			return -4;
		}
		catch(IOException err)
		{
			writeLog(0,LOG_ERR,5,true,"Redudancy: An error occurred when reading from the redundant.ini, system not start");
			return -5;
		}
		
		int a = 0;
		boolean bOccupied = true;
		ServerSocket sockObj;
		
		// wait until the redundancy port is free
		for(a=0;a<6;a++)
		{
			try
			{
				sockObj = new ServerSocket(port);
				sockObj.close();
				sockObj = null;
			}
			catch(IOException err)
			{
				try
				{
					log.debug("Wait for if a exist JNPC is closing...");
					sleep(5000);
				}
				catch(Exception e)
				{}
				continue;
			}
			
			bOccupied = false;
			break;
		}
		
		if (bOccupied)
		{
			log.debug("There is a exist JNPC is running!  Redundant system not start");
			return -6;
		}
		
		
		try
		{
			// Built only once; on later calls from the retry path the existing object is kept and
			// 0 is returned.
			if (m_redundant==null)
			{
				log.debug("New Redundancy obj");
				m_redundant = new Redundancy(bMasterNPC,port,timeout,REDUNDANCY_PACK_SIZE,m_redundantList, new JnpcRedundancy(this,timeIntvl));
			}
		}
		catch(RedundantException err)
		{
			log.error(err);
			writeLog(0,LOG_ERR,6,true,err.toString());
			return -1;
		}
		catch(Exception err)
		{
			writeLog(0,LOG_ERR,6,true,"Redundancy: "+err+", work in single mode");
			return -1;
		}
		
		writeLog(0,LOG_ERR,10,true,"Redundant System is working.....");
		return 0;			
	}
	
	/**
	 * Without redundancy the NPC starts at once; with redundancy this thread waits until another
	 * caller sets DO_START_STATUS. After the first start, the loop repeats the command every 100
	 * ms: STOP keeps things stopped, START restarts only when stopped, RETRY stops, waits for the
	 * device threads, redoes detectRedundancy and then always goes back to START. Exceptions are
	 * swallowed so the loop never ends.
	 */
	public void run()
	{	
		if (detectRedundancy() != 0)
			setNpcStatusCmd(DO_START_STATUS);
		
		while (m_nNpcStatusCmd!=DO_START_STATUS)
		{
			// 当前状态为停止状态或重试状态，则继续启动的处理
			try
			{
				sleep(100);
			}
			catch(Exception err)
			{}
		}

		// 下面进行停成启动
		startNPC();
		// Tray setup happens once, after the first start, not on each restart.
		startSystemTray();
		
		for (;;)
		{
			try
			{
				if (m_nNpcStatusCmd == DO_START_STATUS)
				{
					// 非冗余环境或正常冗余运行状态启动RootAgent的处理
					if (m_cfgHandler == null)
						startNPC();
				}
				else if (m_nNpcStatusCmd == DO_STOP_STATUS)
				{
					// 注意在主线程
					if (m_cfgHandler != null)
						stopNPC();
					else
						stopAllService();
				}
				else
				{
					if (m_nNpcStatusCmd == DO_NOTHING_STATUS)
					{
					}
					else if (m_nNpcStatusCmd == DO_RETRY_STATUS)
					{
						if (m_cfgHandler != null)
							stopNPC();
						else
							stopAllService();
						
						while (m_jaldeRo.deviceThreads.activeCount()>0)	// until the device threads have ended
							sleep(300);
						detectRedundancy();
						
						setNpcStatusCmd(DO_START_STATUS);
					}
					else
					{
						log.error("NPC main thread: Unknown NPC status " + m_nNpcStatusCmd + " received!");
						// An unknown command is reset to DO_NOTHING_STATUS so the error is logged
						// only once.
						setNpcStatusCmd(DO_NOTHING_STATUS);
					}
				}
				sleep(100);
			}
			catch(Exception err)
			{
			}			
		}
	}	
	
	/**
	 * For each plugin whose program exists under ./plugin, it starts one process per event per
	 * receiver, each on its own thread that waits for it; three events and two receivers give six
	 * runs. With dv null, a dummy controller and one dummy event are used.
	 */
	void pluginEventNotify(Device dv,ArrayList evtList)
	{
		Set sets = m_pluginMap.keySet();
		String label = null;
		Iterator it = sets.iterator();

		String programPath = null;
		while (it.hasNext())
		{
			label = (String)it.next();
			HashMap pluginInfo = (HashMap)m_pluginMap.get(label);
			programPath = (String)pluginInfo.get("program");
			String finalPath = "."+File.separatorChar+"plugin"+File.separatorChar;
			File execDir = new File(finalPath);
			
			File execFile = new File(finalPath+programPath);
			if (!execFile.exists())
				continue;
			
			String model;
			String ctrl,ip;
			int uid;
			
			if (dv!=null)
			{
				ctrl = dv.getControllerName();
				model = dv.getModelName();
				uid = dv.uid;
				ip = NpcMain.convert2StandardIp(dv.getAgent().ip);
			}
			else
			{
				ctrl = "DummyCtlr";
				model = "Model-100";
				uid = 123;
				ip = "127.0.0.1";
			}
			
			if (model==null || model.length()==0)
				model = "N/A";
			if (ctrl==null || ctrl.length()==0)
				ctrl = "N/A";
			
			String cmdStr = programPath+" uid=\""+uid+"\" model=\""+quotedArgValue(model)+"\" ip=\""+quotedArgValue(ip)+"\" ctrlName=\""+quotedArgValue(ctrl)+"\"";		
			
			ArrayList selFrameEvents = null;
			
			if (dv!=null)
				selFrameEvents = evtList;
			else
			{
				selFrameEvents = new ArrayList();
				selFrameEvents.add(new Object());
			}
			
			String strCmd = null,strDesc = null;
			int nSev = 1;
			Event evt = null;
			
			for(int b=0;b<selFrameEvents.size();b++)
			{
				strCmd = cmdStr;
				if (dv!=null)
				{
					evt = (Event)selFrameEvents.get(b);
					nSev = evt.evtTime.severity;
					strDesc = evt.evtString;
				}
				else
				{
					nSev = 1;
					strDesc = "Dummy Event String";
				}
				strCmd = strCmd+" severity=\""+nSev+"\" evtStr=\""+quotedArgValue(strDesc)+"\"";
				
				String recvValue = null;
				
				Set sets2 = pluginInfo.keySet();
				String subkey = null;
				Iterator it2 = sets2.iterator();
				
				// run the plugin once for each receiver
				while (it2.hasNext())
				{
					subkey = (String)it2.next();
					recvValue = (String)pluginInfo.get(subkey);
					if (subkey.equals("program") || subkey.equals("desc"))
					{
						continue;
					}
					
					String recvCmd = strCmd+" recv=\""+quotedArgValue(recvValue)+"\"";
					// Outside Windows this argument array is run directly, without a shell, so its
					// values are passed unquoted and unchanged.
					final String[] recvArgs = { "."+File.separatorChar+programPath, "uid="+uid, "model="+model, "ip="+ip, "ctrlName="+ctrl, "severity="+nSev, "evtStr="+strDesc, "recv="+recvValue };
					
					final ArrayList taskArg = new ArrayList();
					taskArg.add(execDir);
					taskArg.add(programPath);
					taskArg.add(recvCmd);
					new TempThread(taskArg)
					{
						public void run()
						{
							File m_curExecDir = (File)getArgument(0);
							String m_prgPath = (String)getArgument(1);
							String m_cmdStr = (String)getArgument(2);
							
							try
							{							
								String m_cmd;
								if (WIN_PLATFORM)
								{
									// On Windows a .bat program runs through "cmd /c" with the
									// quoted command line; other programs are run from the plugin
									// directory by path.
									if (m_prgPath.substring(m_prgPath.length() - ".bat".length()).compareToIgnoreCase(".bat") == 0)
										m_cmd = "cmd /c "+m_cmdStr;
									else
										m_cmd = "."+File.separatorChar+"plugin" + File.separatorChar + m_cmdStr;
								}
								else
									m_cmd = "."+File.separatorChar+m_cmdStr;
								log.debug("\nExecute " + m_cmd);
								(WIN_PLATFORM ? Runtime.getRuntime().exec(m_cmd, null, m_curExecDir) : Runtime.getRuntime().exec(recvArgs, null, m_curExecDir)).waitFor();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}.start();					
				}
			}
		}
	}
	
	// a value placed between double quotes on the plugin command line must not
	// end the quoting or be expanded by the command interpreter
	private static String quotedArgValue(String value)
	{
		// Double quotes become single quotes and '%' is dropped, so ab"c%d becomes ab'cd; null
		// becomes the text "null".
		return String.valueOf(value).replace('"', '\'').replace("%", "");
	}
	
	public boolean isAnyAgentAlive()
	{
		// True while the device thread group reports any active thread.
		return (m_jaldeRo.deviceThreads.activeCount()>0);
	}
	
	/** The events (dv null: the dummy event) to the service, when it is in the map: not yet while it starts, no more once it stops though its flag is still set */
	void serviceNotify(String name,Device dv,ArrayList evtList)
	{
		ServiceBase servObj = (ServiceBase)m_serviceMap.get(name);
		if (servObj == null)
			return;
		if (dv != null)
			servObj.eventsNotify(dv,evtList);
		else
			servObj.dummyEventsNotify();
	}
	
	/**
	 * Empty lists are ignored. One copy of the list is shared by all receivers, so later changes
	 * to the caller's list do not reach them. dv must be non-null and the NPC running, because
	 * m_cfgHandler, m_dynCfg and dv.getAgent() are dereferenced. Each enabled service is reached
	 * by its module id, and Auto Discovery (module 10) gets no events.
	 */
	public void update(Device dv,Object evtListObj)
	{
		if (((List)evtListObj).size() > 0)
		{
			ArrayList evtList = new ArrayList((List)evtListObj);
			
			if (m_cfgHandler.IsEnabled(3))
			{
				serviceNotify("EMAIL",dv,evtList);
			}
			
			if (m_cfgHandler.IsEnabled(2))
			{
				serviceNotify("SNMP",dv,evtList);
			}
			
			if (m_cfgHandler.IsEnabled(8))
			{
				serviceNotify("MSN",dv,evtList);
			}
			
			if (m_cfgHandler.IsEnabled(7)) 
			{
				serviceNotify("ICQ",dv,evtList);
			}
			
			if (m_cfgHandler.IsEnabled(4))
			{
				serviceNotify("BROADCAST",dv,evtList);
			}
			
			if (m_cfgHandler.IsEnabled(5)) 
				serviceNotify("FAX",dv,evtList);
			
			if (m_cfgHandler.IsEnabled(9)) 
				serviceNotify("SMS",dv,evtList);
			
			if (m_cfgHandler.IsEnabled(6)) 
				serviceNotify("PAGER",dv,evtList);
			
			if (m_cfgHandler.IsEnabled(11))
				serviceNotify("PHONEHOME",dv,evtList);
			
			m_dynCfg.deviceEventUpdate(NpcMain.convert2StandardIp(dv.getAgent().ip), dv.uid, evtList);
			pluginEventNotify(dv,evtList);
		}
	}
	
	/**
	 * Sends a test through the same module checks as update(): services get dummyEventsNotify and
	 * each plugin runs once per receiver with the dummy event. It always returns true.
	 */
	public synchronized boolean dummyUpdate()
	{
		if (m_cfgHandler.IsEnabled(3))
			serviceNotify("EMAIL",null,null);
		
		if (m_cfgHandler.IsEnabled(2))
			serviceNotify("SNMP",null,null);
		
		if (m_cfgHandler.IsEnabled(8))
			serviceNotify("MSN",null,null);
		
		if (m_cfgHandler.IsEnabled(7)) 
			serviceNotify("ICQ",null,null);
		
		if (m_cfgHandler.IsEnabled(4))
			serviceNotify("BROADCAST",null,null);
		
		if (m_cfgHandler.IsEnabled(5)) 
			serviceNotify("FAX",null,null);
		
		if (m_cfgHandler.IsEnabled(9)) 
			serviceNotify("SMS",null,null);
		
		if (m_cfgHandler.IsEnabled(6)) 
			serviceNotify("PAGER",null,null);
		
		if (m_cfgHandler.IsEnabled(11))
			serviceNotify("PHONEHOME",null,null);
		
		pluginEventNotify(null,null);
		
		return true;
	}
	
	/**
	 * Static, so the status is shared by every NpcMain; the values used are AUTODISCOVERY_IDLE and
	 * AUTODISCOVERY_SCANNING.
	 */
	public static void setAutoDiscoveryStatus(int autoDiscoveryStatus)
	{
		NpcMain.autoDiscoveryStatus = autoDiscoveryStatus;
		log.debug("Auto-Discovery is set to " + autoDiscoveryStatus);
	}
	
	public static int getAutoDiscoveryStatus()
	{
		return autoDiscoveryStatus;
	}
}
