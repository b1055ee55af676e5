/*
 * Base class for notification service threads, each a daemon thread with a synchronized queue of
 * EventBase batches that subclasses reach through getQueueObj. eventsNotify turns a device's raw
 * events into formatted EventObj entries, keeps those at or above the service threshold
 * m_severity, and appends one batch per call. getRecipAndSeverity fills two parallel lists,
 * recipients and their own severity floors, from numbered config keys at start-up. updateNotify
 * keeps those lists in step with later config edits before passing each change to the subclass.
 * baseCleanUp interrupts the thread, empties the queue and unregisters the service from NpcMain.
 */
package com.quadefen.Jnpc.utl;

import autoraidclass.Device;
import autoraidclass.SAFTE.SAFTEUnit;
import autoraidclass.event.Event;
import autoraidclass.event.EventTime;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tool.PrintfFormat;

/**
 *	Root Agent Component :
 *	Base class for child thread to inherit.
 *
 *
 *	1. Implement queue object
 *	2. Send AR info to child thread for processing
 */

abstract public class ServiceBase extends Thread {
	static org.apache.log4j.Logger
	log = org.apache.log4j.Logger.getLogger("jnpc_log");

	// GUI Part
	static public int
	OFFLINED=0,
	ONLINED=1;

	// NpcMain pointer
	NpcMain m_npcMain=null;

	// Module ID
	int m_modId;
	/**
	 * Service-wide minimum severity; an event below it never reaches the queue. It is loaded from
	 * the "<service>_SEVERITY" key and replaced through changeSeverity.
	 */
	int m_severity;

	/**
	 * Holds EventBase batches in arrival order; callers of eventsNotify add to it from their own
	 * threads while the service thread reads it, hence the synchronized wrapper.
	 */
	private List m_Queue = Collections.synchronizedList(new ArrayList());

	/**
	 * Index i of this list pairs with index i of m_vSeverity, so every add, set or remove must
	 * touch both lists at the same position.
	 */
	List m_vRecipient 			= Collections.synchronizedList(new ArrayList());
	List m_vSeverity 			= Collections.synchronizedList(new ArrayList());

	String m_strCtlName 	= "";
	String m_strService = "";
	abstract public void run();
	abstract public boolean initialize();
	abstract public void cleanup();
	abstract protected void EvtNotifyProc(Device device, ArrayList events);
	abstract protected int UpdateNotifyProc(String strKey, String strValue, String extra);
	abstract public int configCheck(String strKey, String strValue, String extra);

	public ServiceBase(NpcMain npcMain, int modID, String serviceName) {
		super();
		setDaemon(true);
		m_npcMain = npcMain;
		m_modId = modID;
		m_strService = serviceName;
		m_severity = NpcMain.cfgHandler().LoadIntKey(m_strService+"_SEVERITY");
	}

	public int getModuleId(){
		return m_modId;
	}

	protected List getQueueObj() {
		return m_Queue;
	}

	protected void clearQueue() {
		m_Queue.clear();
	}

	/**
	 * Returns the first SAFTE unit of the device with type code 3 or 4 that the device also
	 * reports as its RAID SAFTE unit, or null when there is none or the device is null.
	 */
	public SAFTEUnit getRaidSafteUnit(Device device){
		if (device == null) return null;
		//Find RaidSafteUnit
		ArrayList <SAFTEUnit> deviceSafteSet = new ArrayList <SAFTEUnit> ( device.SAFTEDevices.keySet());

		for (SAFTEUnit unit: deviceSafteSet) {
			if (unit.typeCode == 3 || unit.typeCode == 4 ) {
				if( device.isRaidSafteUnit(unit)){
					return unit;
				}
			}
		}

		return null;
	}

	/**
	 * Builds one EventBase header from the device, then one EventObj per event that passes the
	 * threshold; EvtNotifyProc gets the full unfiltered list, but only when at least one event
	 * passed.
	 */
	public void eventsNotify(Device device, ArrayList events){
			EventBase eventBase = new EventBase();
			eventBase.uid=device.uid;
			eventBase.sn = device.getSerialNum();
			eventBase.model = device.getModelName();
			eventBase.ip = device.getAgent().ip;
			// The agent address may carry a port suffix; the stripped form is what appears in
			// every fullEvtString.
			eventBase.ip = NpcMain.convert2StandardIp(eventBase.ip);//X.X.X.X::xxxx  To X.X.X.X

			if(eventBase.model==null)
				eventBase.model= "N/A";

			eventBase.ctlName = device.getControllerName();
			if(eventBase.ctlName==null)
				eventBase.ctlName = "N/A";

			// service ID taken from the RAID SAFTE unit, if any
			SAFTEUnit raidUnit = getRaidSafteUnit(device);
			if( raidUnit != null){
				eventBase.serviceId = raidUnit.SN;
			}

			try {
				int severity=0;

				for (int i=0; i<events.size();i++)  {
					Event event = (Event) events.get(i);
					severity = event.evtTime.severity;
					// Equal to the threshold passes, so with m_severity 2 a Warning (2) or Alert
					// (3) is kept and a Notification (1) is dropped.
					if(severity >= m_severity){
						// change time to string
						EventTime time = event.evtTime;
						EventObj	eventObj = new EventObj();
						eventObj.severity=severity;
						if(severity==1)
							eventObj.severityStr="Notification";
						else if(severity==2)
							eventObj.severityStr="Warning";
						else if(severity==3)
							eventObj.severityStr="Alert";
						else
							eventObj.severityStr="";
						// Zero-pads each date and time part to two digits, so month 7 and minute 5
						// become "07" and "05"; the year is written unpadded.
						PrintfFormat format=new PrintfFormat("%02d");
						eventObj.time = String.valueOf(time.year)+"/";
						eventObj.time += format.sprintf(time.month)+"/";
						eventObj.time += format.sprintf(time.day)+" ";
						eventObj.time += format.sprintf(time.hour)+":";
						eventObj.time += format.sprintf(time.minute)+":";
						eventObj.time += format.sprintf(time.second);
						eventObj.orgEvtString=event.evtString;
						eventObj.evtString=event.evtString;
						if(eventObj.severityStr.length()!=0){
							eventObj.evtString="["+eventObj.severityStr+"] "+event.evtString;
						}
						eventObj.fullEvtString = eventObj.time+
												", IP " + eventBase.ip + "," +
												"Name:" + eventBase.ctlName + ", " +
												"ID " + eventBase.uid + ", " +
												eventObj.evtString;
						eventBase.evtObjs.add(eventObj);

					}
				}
				// A batch with no event over the threshold is neither queued nor passed to the
				// subclass.
				if(eventBase.evtObjs.size()>0){
					m_Queue.add(eventBase);
					EvtNotifyProc(device ,events);
					}

				}
			catch (Exception e) { e.printStackTrace(); }
	}
	/**
	 * Queues one fixed test event of severity 1, when the service's threshold lets it through, so
	 * the sending path can be exercised without a real device.
	 */
	public void dummyEventsNotify(){
		EventBase eventBase = new EventBase();
		eventBase.uid=1234;
		eventBase.model = "Model";
		eventBase.ip = m_npcMain.getLocalIP();
		eventBase.ctlName = "Name";

		try {
			int severity=1;
				if(severity >= m_severity){
					EventObj	eventObj = new EventObj();
					eventObj.time = NpcMain.generateDateTimeString();

					eventObj.severity=severity;
					eventObj.orgEvtString="This is an event for testing the validity of notification methods";
					eventObj.evtString="["+"Notification"+"]"+eventObj.orgEvtString;

					eventObj.fullEvtString = eventObj.time+
											", IP " + eventBase.ip + "," +
											"Name:" + eventBase.ctlName + ", " +
											"ID " + eventBase.uid + ", " +
											eventObj.evtString;
					eventBase.evtObjs.add(eventObj);
				}
				if(eventBase.evtObjs.size()>0)
					m_Queue.add(eventBase );
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	/**
	* Applies a changed config key to the recipient and severity lists, then passes it on to UpdateNotifyProc
	*/
	public int updateNotify(String strKey, String strValue, String extra){
		// Only the text after the first underscore is examined, so "SMS_RECIPIENT3" yields the
		// group name "RECIPIENT3".
		int nIndex = strKey.indexOf("_");
		if (nIndex==-1) {
			return -1;	//error
		}

		String strGroupName = strKey.substring(nIndex+1);
		// The value has the form "recipient,severity"; the text after the last comma is the
		// severity. A value with no comma is a bare recipient with severity 0.
		int nLastComma = strValue.lastIndexOf(",");
		String strRecipient = (nLastComma == -1) ? strValue : strValue.substring(0, nLastComma);
		String strSeverity = (nLastComma == -1) ? "" : strValue.substring(nLastComma+1);

		if (strGroupName.regionMatches(0, "RECIPIENT", 0, 9)) //SMS_RECIPIENT
		{
			// The digits after "RECIPIENT" are the 1-based slot; "RECIPIENT3" maps to list index
			// 2. A non-numeric suffix throws NumberFormatException out of this method.
			int nRecipNo=Integer.parseInt(strGroupName.substring(9));
			// A recipient number past the current list length appends a new entry (an empty value
			// there has nothing to remove); any lower number edits or, on an empty value, removes
			// entry nRecipNo-1.
			if(m_vRecipient.size() < nRecipNo){
				if (strValue.length()==0)
					return UpdateNotifyProc(strKey, strValue, extra);
				int 	severity=0;
				if (strSeverity.length()==0) {	//no severity given, default 0
					m_vSeverity.add(new Integer("0"));
				} else {
					try {
						severity=new Integer(strSeverity).intValue();
					}
					catch (NumberFormatException e1) {
						return -1;
					}
					m_vSeverity.add(new Integer(severity));
				}
				m_vRecipient.add(strRecipient);
			}else {
				if (strValue.length() != 0) {
					Integer severity;
					try {
						severity = new Integer(strSeverity.length()==0 ? "0" : strSeverity);
					}
					catch (NumberFormatException e1) {
						return -1;
					}
					// change recipient and Severity
					m_vRecipient.set(nRecipNo - 1, strRecipient);
					m_vSeverity.set(nRecipNo -1, severity);
				}
				else if (strValue.length() == 0){
					// remove
					m_vRecipient.remove(nRecipNo - 1);
					m_vSeverity.remove(nRecipNo - 1);
				}
			}
		}
		else if( strGroupName.compareTo("SEVERITY") == 0){
			// A "<service>_SEVERITY" key changes the service threshold at once; a non-numeric
			// value throws out of here before UpdateNotifyProc runs.
			changeSeverity(Integer.parseInt(strValue));
		}

		return UpdateNotifyProc(strKey, strValue, extra);
	}

	/**
	 * Clearing the queue discards any batches not yet sent.
	 */
	protected void baseCleanUp(){
		if (!isInterrupted()) {
			interrupt();
		}
		clearQueue();
		//remove service from NpcMain
		NpcMain.removeService(m_strService);
	}
	public String toString(){
		return "RootAgent "+m_strService+" module";
	}

	protected boolean getRecipAndSeverity(String strService, String strContainer){
		int severity=0;
		// Reads keys strContainer+"1", strContainer+"2" and so on, stopping at the first missing
		// number, so a gap hides every later recipient.
		for (int i=0;;i++)
		{
			String strValue = NpcMain.cfgHandler().getProperty(strContainer+(i+1));
			if(strValue!=null)
			{
				int nLastComma = strValue.lastIndexOf(",");
				if (nLastComma==-1)
				{
					m_vSeverity.add(new Integer("0"));
					m_vRecipient.add(strValue);
					continue;
				}
				String strSeverity = strValue.substring(nLastComma+1);
				if (strSeverity.length()==0)
				{
					m_vSeverity.add(new Integer("0"));
				} else {
					try {
						severity=new Integer(strSeverity).intValue();
					}
					catch (NumberFormatException e1) {
						NpcMain.writeLog(m_modId,
								  NpcMain.LOG_NONE,
								  0,
								  false,
								  strService+": recipient"+i+" severity type error");
						return false;
					}
					m_vSeverity.add(new Integer(severity));
				}
				m_vRecipient.add(strValue.substring(0, nLastComma));
			}
			else
				break;
		}

		// Also returns false when keys were found but none survived; a severity parse error
		// returns earlier and leaves the entries read so far in the lists.
		if(m_vRecipient.size()==0){
			NpcMain.writeLog(m_modId,
					  NpcMain.LOG_NONE,
					  0,
					  false,
					  strService+": no recipient value is exist!");
			return false;
		}
		return true;
	}

	public void changeSeverity(int severity){
		m_severity = severity;
	}
	/**
	 * Validates a key while the service is offline and returns 0 or a message code. For example,
	 * PIN "0123" gives 9002, "12" gives 9003, "12345" gives 9004, while an empty PIN and any
	 * four-digit PIN not starting with 0 pass.
	 */
	public static int totalServiceOfflineCheckProc(String strKey, String strValue, String extra){

		if ( (strKey.equals("SMS_PINCODE"))) {
			if(strValue.startsWith("0")){ //0 can't be 1st char
				return 9002;
				}
			if(strValue.length()>0 && strValue.length()<4){ //can't be between 1 and 3
				return 9003;
				}
			if(strValue.length()>4){ //can't be more that 4 char
				return 9004;
				}
			}
		// FAX_DEVICE and SMS_COM_PORT accept only 1 or 2; "3" gives 5001 or 9005, and a
		// non-numeric value fails parsing and reaches the catch, which returns the same codes.
		try{
			if ((strKey.equals("FAX_DEVICE"))){
				int intDevice = Integer.parseInt(strValue);
				if (intDevice > 0 && intDevice <=2)
					return 0;
				else
					return 5001;
			}
			if ((strKey.equals("SMS_COM_PORT"))){
				int intCOMDevice = Integer.parseInt(strValue);
				if (intCOMDevice > 0 && intCOMDevice <=2)
					return 0;
				else
					return 9005;
			}
		}
		catch (Exception e)
		{
			if ((strKey.equals("FAX_DEVICE")))
				return 5001;
			else if ((strKey.equals("SMS_COM_PORT")))
				return 9005;
		}
		return 0;

	}
}
