/*
 * Builds XML phone-home reports and mails them, S/MIME-enveloped with RC2-CBC using the "ph.cer"
 * certificate, to one fixed recipient. Reports carry the contact details from configuration and,
 * where a device or event is given, its controller data. There are four kinds: event
 * notifications, per-controller daily heart-beats, verification mails and service status changes.
 * initialize must run first, because it creates the mailer, loads the contact settings and starts
 * the heart-beat thread. run sends an enable status change before the inherited service loop and a
 * disable one after it, and configuration updates replace the contact fields used by later
 * reports.
 */
package com.quadefen.Jnpc.utl;

import autoraidclass.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.NpcMain;
import com.quadefen.Jnpc.tool.Mailer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import javax.mail.MessagingException;

import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;

import tool.PrintfFormat;

public class PhoneHome extends Email 
{
	/**
	 * Static fields initialise in textual order, so each template below copies this value once,
	 * when the class loads. Changing version later leaves the templates unchanged.
	 */
	static String version = "1.3";
	/**
	 * Selector values for getFormatString(int, ...), which has no branch for TYPE_EVT_NOTIFY.
	 * Event notifications are built by the EventBase overload instead.
	 */
	static int TYPE_EVT_NOTIFY = 0;
	static int TYPE_HEART_BEAT = 1;
	static int TYPE_VERIFY = 2;
	static int TYPE_STAT_CHG = 3;
	Mailer mailer ;
	/**
	 * Non-null while the heart-beat thread runs; startHeartBeat uses this to decide whether to
	 * start or stop it.
	 */
	Thread heartBeatThrd = null;
	
	String recp;
	/**
	 * Makes cleanup take effect only once, however many times it is called.
	 */
	boolean stopped = false;
	private String company;
	private String person;
	private String phone;
	/**
	 * Read each minute by the heart-beat thread and written into status-change reports as enable
	 * or disable; configuration updates can change it at run time.
	 */
	private boolean heartBeat;
	
	static String CRI_EVT_NOTIFY_FORMAT = 
			"<IFT_phonehome>\r\n" + "<phonehomeInformation>\r\n" +
			"<type>Notification</type>\r\n" + 
			"<timeZone>_TIMEZONE_</timeZone>\r\n" +
			"<dateTime>_DATETIME_</dateTime>\r\n" + 
			"<version>" + version + "</version>\r\n" +
			"</phonehomeInformation>\r\n" +
			"<contactInformation>\r\n" +
			"<name>_NAME_</name>\r\n" + 
			"<email>_EMAIL_</email>\r\n" + 
			"<company>_COMPANY_</company>\r\n" + 
			"<phoneNumber>_PHONENUMBER_</phoneNumber>\r\n" +
			"</contactInformation>\r\n" +
			"<subsystemInformation>\r\n" + 
			"<serviceID>_SERVICEID_</serviceID>\r\n" +
			"<controllerName>_CTLRNAME_</controllerName>\r\n" +
			"<serialNo>_SN_</serialNo>\r\n" + "<ipAddress>_IP_</ipAddress>\r\n" +
			"<modelName>_MODEL_</modelName>\r\n" + 
			"</subsystemInformation>\r\n" +
			"<eventInformation>\r\n" +
			"<eventContent>_CONTENT_</eventContent>\r\n" + 
			"</eventInformation>\r\n" + 
			"</IFT_phonehome>";
	
	static String HEART_BEAT_FORMAT = 
			"<IFT_phonehome>\r\n" + "<phonehomeInformation>\r\n" +
			"<type>Heart-beat</type>\r\n" + 
			"<timeZone>_TIMEZONE_</timeZone>\r\n" +
			"<dateTime>_DATETIME_</dateTime>\r\n" + 
			"<version>" + version + "</version>\r\n" +
			"</phonehomeInformation>\r\n" +
			"<contactInformation>\r\n" +
			"<name>_NAME_</name>\r\n" + 
			"<email>_EMAIL_</email>\r\n" + 
			"<company>_COMPANY_</company>\r\n" + 
			"<phoneNumber>_PHONENUMBER_</phoneNumber>\r\n" +
			"</contactInformation>\r\n" +
			"<subsystemInformation>\r\n" + 
			"<serviceID>_SERVICEID_</serviceID>\r\n" +
			"<controllerName>_CTLRNAME_</controllerName>\r\n" +
			"<serialNo>_SN_</serialNo>\r\n" + "<ipAddress>_IP_</ipAddress>\r\n" +
			"<modelName>_MODEL_</modelName>\r\n" + 
			"</subsystemInformation>\r\n" +
			"</IFT_phonehome>";

	static String CONNECT_VERIFY = 
			"<IFT_phonehome>\r\n" + 
			"<phonehomeInformation>\r\n" +
			"<type>Verification</type>\r\n" + 
			"<timeZone>_TIMEZONE_</timeZone>\r\n" +
			"<dateTime>_DATETIME_</dateTime>\r\n" + 
			"<version>" + version + "</version>\r\n" +
			"</phonehomeInformation>\r\n" +
			"<contactInformation>\r\n" +
			"<name>_NAME_</name>\r\n" + 
			"<email>_EMAIL_</email>\r\n" + 
			"<company>_COMPANY_</company>\r\n" + 
			"<phoneNumber>_PHONENUMBER_</phoneNumber>\r\n" +
			"</contactInformation>\r\n" +
			"</IFT_phonehome>";
	
	static String STATUS_CHANGE_NOTIFY = 
			"<IFT_phonehome>\r\n" + 
			"<phonehomeInformation>\r\n" +
			"<type>Status_Change</type>\r\n" + 
			"<timeZone>_TIMEZONE_</timeZone>\r\n" +
			"<dateTime>_DATETIME_</dateTime>\r\n" + 
			"<version>" + version + "</version>\r\n" +
			"</phonehomeInformation>\r\n" +
			"<contactInformation>\r\n" +
			"<name>_NAME_</name>\r\n" + 
			"<email>_EMAIL_</email>\r\n" + 
			"<company>_COMPANY_</company>\r\n" + 
			"<phoneNumber>_PHONENUMBER_</phoneNumber>\r\n" +
			"</contactInformation>\r\n" +
			"<phonehomeStatus>" + "\r\n" +
			"<service>_SERVICE_STATUS_</service>" + "\r\n" + 
			"<heartbeat>_HEARTBEAT_STATUS_</heartbeat>" + "\r\n" +
			"</phonehomeStatus>" + "\r\n" +
			"</IFT_phonehome>";
	
	public PhoneHome(NpcMain npcMain, Integer id, String name) {
		super(npcMain, id.intValue(), name);
		// sendMail drops any event whose severity is below 3.
		changeSeverity(3);
	}
	
	@Override
	public boolean initialize() {
		boolean ret;
		
		// The mailer is created before any setting is checked; if it fails, initialize returns
		// false without sending an OFFLINED status.
		try {
			mailer = new Mailer("ph.cer", SMIMEEnvelopedGenerator.RC2_CBC);
		} catch (Exception e1) {
			log.debug("", e1);
			NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 2,true, "S/MIME initialize failed!");
			return false;
		}
		
		recp =  "phonehome@vendor.example";
		if(recp.length() == 0) {
			m_outString = "SVRMSG:svrMsg11_1";
			NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 1,true, "Recipient cannot be empty!");
			m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, OFFLINED, m_outString);
			return false; 
		}
		
		// Each required setting defaults to the empty string, so a missing key and an empty value
		// both stop initialisation with that setting's own message and an OFFLINED status.
		company = NpcMain.cfgHandler().getProperty("PHONEHOME_COMPANY", "");
		if(company.length() == 0) {
			m_outString = "SVRMSG:svrMsg11_2";
			NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 2,true, "Company name is not exist!");
			m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, OFFLINED, m_outString);
			return false; 
		}
		
		person = NpcMain.cfgHandler().getProperty("PHONEHOME_CONTACT_PERSON", "");
		if(person.length() == 0) {
			m_outString = "SVRMSG:svrMsg11_3";
			NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 3,true, "Contact person is not exist!");
			m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, OFFLINED, m_outString);
			return false; 
		}
		
		phone = NpcMain.cfgHandler().getProperty("PHONEHOME_CONTACT_PHONE", "");
		if(phone.length() == 0) {
			m_outString = "SVRMSG:svrMsg11_4";
			NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 4,true, "Contact phone number is not exist!");
			m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, OFFLINED, m_outString);
			return false; 
		}
		
		heartBeat = NpcMain.cfgHandler().getProperty("PHONEHOME_HEART_BEAT_ENABLED", "").
				equals("Enable");
		
		// Only reached when every setting is present; the heart-beat thread starts whatever
		// super.initialize returns.
		ret = super.initialize();		
		
		// Because startHeartBeat toggles, a second initialize while the thread still runs would
		// stop it rather than start another; cleanup resets the field first.
		startHeartBeat(); 		
		
		return ret;
	}
	
	// Starts the heart-beat thread, or stops it if it is already running
	private void startHeartBeat(){
		if(heartBeatThrd == null){
			heartBeatThrd = new Thread ("HeartBeat"){
				@Override
				public void run() {
					// The flag check catches an interrupt that arrives while a heart-beat is being
					// sent; one during the sleep ends the thread through the catch below.
					while (!Thread.currentThread().isInterrupted()) {
						Calendar cal = Calendar.getInstance();
						// Heart-beat is sent once a day at midnight
						if( heartBeat && 
						    cal.get(Calendar.HOUR_OF_DAY) == 0 && 
						    cal.get(Calendar.MINUTE )     == 0){
							sendHeartBeat();
						}

						try {
							// Waking once a minute lets the 00:00 check match once per day, as
							// long as each pass takes under a minute.
							Thread.sleep(60000);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			};

			heartBeatThrd.start();
		}else{
			heartBeatThrd.interrupt();
			heartBeatThrd = null;
		}
	}
	
	@Override
	public void cleanup() {
		if(stopped == false) {
			if(heartBeatThrd != null){
				heartBeatThrd.interrupt();
				heartBeatThrd = null;
			}
			baseCleanUp();
			stopped = true;
		}
	}
	
	@Override
	public void eventsNotify(Device dev, ArrayList events) {
		// Events from devices that lack the new license type or are not ESVA are dropped before
		// any mail is built.
		if(!dev.isSupportNewLicenseType() || !dev.isESVA()) {
			return;
		}
		
		super.eventsNotify(dev, events);
	}
	
	private String generateDateTimeString(){
		Calendar cur = Calendar.getInstance();
		String month;
		String date;
		String hrs;
		String minu;
		String str;

		// Calendar months start at 0, hence the +1. Month index 2 with day 5, hour 9 and minute 7
		// yields "...-03-05 09:07", with the year first.
		month = new PrintfFormat("%02d").sprintf(cur.get(Calendar.MONTH)+1);
		date = new PrintfFormat("%02d").sprintf(cur.get(Calendar.DAY_OF_MONTH));
		hrs = new PrintfFormat("%02d").sprintf(cur.get(Calendar.HOUR_OF_DAY));
		minu = new PrintfFormat("%02d").sprintf(cur.get(Calendar.MINUTE));
		str = cur.get(Calendar.YEAR)+"-"+month+"-"+date;
		str += " "+hrs+":"+minu;

		return str;
	}
	
	private String getStatusChgString(boolean status){
		// The device is null because the status template has no subsystem fields; the heart-beat
		// status is filled in getFormatString.
		return getFormatString(TYPE_STAT_CHG, null, null).
				replaceAll("_SERVICE_STATUS_", status?"enable":"disable");
	}
	
	private String getFormatString(int type, 
			Device dev, 
			String content) {
		String str;
		String timeZone;
		String retString = "";
		
		timeZone = getCurrentTimeZoneString();
		str = "";
		
		if(type == TYPE_HEART_BEAT){
			str = HEART_BEAT_FORMAT;
		}else if(type == TYPE_VERIFY){
			str = CONNECT_VERIFY;
		}else if(type == TYPE_STAT_CHG){
			str = STATUS_CHANGE_NOTIFY;
		}

		// replaceAll treats its replacement as a regex replacement, which is harmless for the time
		// zone and date text; settings go through replace after XML escaping.
		retString = str.replaceAll("_TIMEZONE_", timeZone)
				.replaceAll("_DATETIME_", generateDateTimeString())
				.replace("_NAME_", xml(person))
				.replace("_EMAIL_", xml(m_strSender))
				.replace("_COMPANY_", xml(company))
				.replace("_PHONENUMBER_", xml(phone))
				.replaceAll("_HEARTBEAT_STATUS_", heartBeat?"enable":"disable");
		
		if(dev != null){
			String controllerName = dev.getControllerName();
			if(controllerName.length() == 0){
				controllerName = "Not Set";
			}

			// The unit SN is parsed as hexadecimal and written in decimal, so an SN of "1A"
			// becomes service ID 26.
			retString = retString.replaceAll("_SERVICEID_",
					Long.valueOf(getRaidSafteUnit(dev).SN, 16).toString())
					.replace("_CTLRNAME_", xml(controllerName))
					.replaceAll("_SN_", Integer.toString(dev.getSerialNum()))
					.replace("_IP_", dev.getAgent().ip)
					.replace("_MODEL_", xml(dev.getModelName()));
		}
		
		return retString;
	}
	
	private String getCurrentTimeZoneString(){
		TimeZone tmz = TimeZone.getDefault();
		// The raw offset excludes daylight saving, so the report shows the zone's standard offset
		// all year.
		int offset = tmz.getRawOffset();
		
		// An offset of -12600000 ms gives zone 12600000, hrs 3 and min 30, which yields "-03:30".
		int zone = Math.abs(offset);
		int hrs = zone / 1000 / 60 / 60;
		int min = zone / 1000 / 60 % 60;
		
		return  (offset>=0?"+":"-")+
				new PrintfFormat("%02d").sprintf(hrs)+":"+
				new PrintfFormat("%02d").sprintf(min);
	}
	
	// A setting or text as it goes into the XML report, its markup characters escaped.
	private static String xml(String s){
		// The ampersand is escaped first; otherwise the "&" inside "&lt;" and "&gt;" would be
		// escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	private String getFormatString(EventBase evt, 
			String content) {
		String timeZone;
		String retString;
		
		timeZone = getCurrentTimeZoneString();
		// The content is XML-escaped like the contact fields. With a null event the subsystem
		// placeholders stay in the text as they are.
		retString = CRI_EVT_NOTIFY_FORMAT
				.replaceAll("_TIMEZONE_", timeZone)
				.replaceAll("_DATETIME_", generateDateTimeString())
				.replace("_NAME_", xml(person))
				.replace("_EMAIL_", xml(m_strSender))
				.replace("_COMPANY_", xml(company))
				.replace("_PHONENUMBER_", xml(phone))
				.replace("_CONTENT_", xml(content));
		
		if(evt != null){
			String controllerName = evt.ctlName;
			if(controllerName.length() == 0){
				controllerName = "Not Set";
			}
			
			// Unlike the Device path, the event's serviceId is inserted as given, without hex
			// conversion.
			retString = retString.replace("_SERVICEID_",
				evt.serviceId).replace("_CTLRNAME_",
						xml(controllerName)).replaceAll(
							"_SN_",
							Integer.toString(evt.sn)).replace(
									"_IP_", evt.ip).replace("_MODEL_",
											xml(evt.model));
		}
		
		return retString;
	}
	
	private int sendHeartBeat() {
		Device dev;
		ArrayList controllers = m_npcMain.getControllers();
		
		// One heart-beat mail per ESVA controller; a failure is logged for that controller and the
		// loop goes on, so the method returns 0 in every case.
		for(int i = 0; i < controllers.size(); i++){
			dev = (Device)controllers.get(i);
			
			try {
				if(dev.isESVA()){
					mailer.send(m_strSmtpSvr, m_strSender,
						recp, "","", 
						"[IFT_PHONEHOME_HEARTBEAT]", 
						getFormatString(TYPE_HEART_BEAT, dev, m_strContent), null);
					log.debug("Send IFT_PHONEHOME_HEARTBEAT encrypt mail ok");
				}
			} 
			catch (MessagingException e1) {
				e1.printStackTrace();
				
				log.debug("", e1);
				NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 100,true, e1.getMessage());
			}
			catch (Exception e) {
				e.printStackTrace();
				log.debug("", e);
				NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 2,true, "Send email error");
			}
		}
		
		
		return 0;
	}
	
	public int sendVerification() {
		try {
			// Carries only contact details, no device data; the result is 0 on success and -1
			// after any failed send.
			mailer.send(m_strSmtpSvr, m_strSender,
				recp, "","", 
				"[IFT_PHONEHOME_VERIFICATION]", 
				getFormatString(TYPE_VERIFY, null, m_strContent), null);
			log.debug("Send IFT_PHONEHOME_VERIFICATION encrypt mail ok");
		} 
		catch (MessagingException e1) {
			e1.printStackTrace();
			
			log.debug("", e1);
			NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 100,true, e1.getMessage());
			return -1;
		}
		catch (Exception e) {
			e.printStackTrace();
			log.debug("", e);
			NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 2,true, "Send email error");
			return -1;
		}
		
		return 0;
	}
	
	public void sendStatusChangeNotification(final boolean status, boolean async){
		// The status is carried in the thread name and read back inside the thread
		Thread notify = new Thread("PHStatusNotifyThrd_" + status){
			public void run(){
				boolean status;
				
				try {
					status = Boolean.parseBoolean(getName().split("[_]")[1]);
					
					mailer.send(m_strSmtpSvr, m_strSender,
							recp, "","", 
							"[IFT_PHONEHOME_STATUS_CHANGE]", 
							getStatusChgString(status), null);
					log.debug("Send IFT_PHONEHOME_STATUS_CHANGE encrypt mail ok" +
					", status:"+status+", heartbeat:"+heartBeat);				
				} 
				catch (MessagingException e1) {
					e1.printStackTrace();
					log.debug("", e1);
					NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 100,true, e1.getMessage());
				}
				catch (Exception e) {
					e.printStackTrace();
					log.debug("", e);
					NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 2,true, "Send email error");
				}
			}
		};

		notify.start();
	}
	
	@Override
	public int sendMail(int severity, EventBase evt, ArrayList recipient) {
		
		// Events below severity 3 return 0 without any mail being sent.
		if(severity < 3) {
			return 0;
		}
		
		try {		
			// Every notification goes to the fixed recp address, with the event's fields merged
			// into the notification template.
			mailer.send(m_strSmtpSvr, m_strSender,
				recp, "","", 
				"[IFT_PHONEHOME_NOTIFICATION]", 
				getFormatString(evt, m_strContent), null);
			log.debug("Send IFT_PHONEHOME_NOTIFICATION encrypt mail ok");
		} 
		catch (MessagingException e1) {
			e1.printStackTrace();
			
			log.debug("", e1);
			NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 100,true, e1.getMessage());
			return -1;
		}
		catch (Exception e) {
			e.printStackTrace();
			log.debug("", e);
			NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 2,true, "Send email error");
			return -1;
		}
		
		return 0;
	}

	@Override
	protected int UpdateNotifyProc(String key, String newValue, String oldValue) {
		if(key.compareTo("PHONEHOME_HEART_BEAT_ENABLED") == 0){
			// The flag is set before the status mail is built, so the mail already reports the new
			// heart-beat setting; the running thread picks it up at its next check.
			heartBeat = newValue.equals("Enable");
			sendStatusChangeNotification(true, true);
		}else if(key.compareTo("PHONEHOME_COMPANY") == 0){
			// Contact changes only affect reports built after this point.
			company = newValue;
		}else if(key.compareTo("PHONEHOME_CONTACT_PERSON") == 0){
			person = newValue;
		}else if(key.compareTo("PHONEHOME_CONTACT_PHONE") == 0){
			phone = newValue;
		}
		
		// Every key, including the four handled here, is also passed to the inherited handler.
		return super.UpdateNotifyProc(key, newValue, oldValue);
	}
	
	@Override
	public void run() {
		// The enable and disable notices each go out on their own thread, so neither blocks the
		// service loop or its shutdown.
		sendStatusChangeNotification(true, true);
		super.run();
		sendStatusChangeNotification(false, true);
	}
}
