/*
 * SMS notification service thread that sends queued events to each configured phone number through
 * an NPC modem object. initialize loads port, PIN, send period and retry count, fills the
 * recipient lists and starts the thread. run opens the modem, then loops over the queue, sending
 * each event to every recipient whose own severity floor it meets, and on exit closes the modem
 * and reports the service offline. Config changes to port or PIN tear the service down through
 * cleanup and call setServiceStatus.
 */
package com.quadefen.Jnpc.utl;

import QuadeFen.NPC;

import autoraidclass.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.util.ArrayList;
import java.util.List;

/**
 *	Root Agent Component :
 *	Subthread for SMS notify function.
 */
public class Sms extends ServiceBase {
	/**
	 * m_initializing stays true until run() finishes modem setup, and it selects which branch
	 * cleanup() takes.
	 */
	boolean	m_initializing=true,
			m_sending = false;
	int     RETRY_TIMES;
	/**
	 * Longer fullEvtString texts are cut to this many characters before sending.
	 */
	int m_nMaxMessageLength = 150;
	NPC  m_Sms=null;
	int m_srvSeverity;
	int m_nPort;
	int m_nSleepMilisec;
	String m_strPinCode = "";
	String m_strTerminator = "";
	String m_outString = "";


	public Sms(NpcMain npcMain, Integer modCode, String serviceName){
		super(npcMain, modCode, serviceName);
	}

	protected void EvtNotifyProc(Device device, ArrayList events){
	}

	public synchronized boolean initialize() {
		//init initFlag
		ConfigHandler.setEnabled(ConfigHandler.SMS, false);

		m_srvSeverity 	=	NpcMain.cfgHandler().LoadIntKey("SMS_SEVERITY");
		m_nPort   		=	NpcMain.cfgHandler().LoadIntKey("SMS_COM_PORT");
		m_strPinCode 	=	NpcMain.cfgHandler().getProperty("SMS_PINCODE", "");
		m_nSleepMilisec =	NpcMain.cfgHandler().LoadIntKey("SMS_SEND_PERIOD");
		RETRY_TIMES		=	NpcMain.cfgHandler().LoadIntKey("SMS_RETRY_TIMES");
		// The boolean result is ignored, so initialization goes on even with no recipients.
		getRecipAndSeverity("SMS", "SMS_RECIPIENT");
		start();
		return true;
	}

	/**
	 * A numeric port or PIN change stops the running thread and closes the modem, then calls
	 * setServiceStatus; a retry count change only updates the field, which the send loop reads on
	 * its next failure.
	 */
	protected int UpdateNotifyProc(String strKey, String strValue, String oldValue){
		if( strKey.equals("SMS_COM_PORT") ){
			if( NpcMain.isNumberic(strValue) ){
				cleanup();
				m_npcMain.setServiceStatus(m_strService, true);
			}
		}else if( strKey.equals("SMS_PINCODE") ){
			if( NpcMain.isNumberic(strValue) ){
				cleanup();
				m_npcMain.setServiceStatus(m_strService, true);
			}
		}else if(( strKey.equals("SMS_RETRY_TIMES") )){
			if( NpcMain.isNumberic(strValue) ){
				RETRY_TIMES = Integer.parseInt(strValue);
			}
		}
		return 0;
	}

	public void cleanup()
	{
		// While run() has not finished its setup, no thread stop or modem close happens here; only
		// a status notice is sent.
		if(m_initializing){
			m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId,ONLINED,"SVRMSG:svrMsg9_11");
		} else {
			baseCleanUp();
			if(m_Sms!=null)  {
				try {
					// Waits for run() to leave its loop before the modem is closed, so no send is
					// in progress when TermSms runs. run() itself comes here at its end and closes
					// it without waiting on itself; a caller that waited then finds it closed.
					if(Thread.currentThread() != this)
						join();
					log.debug("SMS: Waiting run() end...");
					if(m_Sms!=null)
						m_Sms.TermSms();
					m_Sms = null;
				} catch(Exception e) {}
			}
		}
	}

	public int configCheck(String strKey, String strValue, String oldValue){
		int my_code=0;
		if ( strKey.equals("SMS_PINCODE") ){
			// The old PIN is passed in oldValue and the new PIN in strValue.
			if ( m_Sms.ChangePinSms(oldValue, strValue) == false ) {
				my_code = 9001;
				log.error("SMS: change pin code failed");
			}
		}

		return my_code;
	}

	public void run() {
		String outMsg = "";
		log.debug("SMS module start...");
		ConfigHandler.setEnabled(ConfigHandler.SMS,true);
		m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId,ONLINED, null);
		int retCode=-1;
		// initial sms module
		try{
			m_Sms = new NPC();
			// A non-zero return or any caught throwable leaves retCode non-zero, so the send loop
			// is skipped and m_outString carries the message code for the offline notice.
			retCode=m_Sms.InitSms(m_nPort, m_strPinCode, -1);
			if(retCode!=0){
				m_outString = "SVRMSG:svrMsg9_10";
				NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 1 , true, "SMS initial failed");
			}
		}
		catch (IllegalThreadStateException ex2) {
			NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 2 , true, "SMS initial failed because the SMS thread is not stopped");
		}
		catch (UnsatisfiedLinkError ex1) {
			NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 3 , true, "SMS initial failed in loading IFTNPC libray, check the file and your path setting.");
			m_outString = "SVRMSG:svrMsg9_12";
		}
		catch (Exception e) {
			NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 4 , true, "Sms initial error, maybe modem is not present or pin code not match");
			m_outString = "SVRMSG:svrMsg9_10";
		}
		catch (NoClassDefFoundError ex) {
			NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 5 , true, "SMS initial failed in loading IFTNPC libray, check the file and your path setting.");
			m_outString = "SVRMSG:svrMsg9_12";
		}

		// Pauses ten seconds after modem setup before any sending starts; events queued meanwhile
		// wait.
		try {
			sleep(10000);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		log.debug("InitSms return "+retCode+", SVRMSG str:"+m_outString);
		if(retCode == 0) {
			m_initializing=false;

			List vSmsSendObj = getQueueObj();

			String message = "";

			try {
				while(!Thread.currentThread().isInterrupted()) {

					if(vSmsSendObj.size()>0){
						// Reads the head without removing it; the batch is removed only after
						// every event and recipient has been handled.
						EventBase eventBase = (EventBase) vSmsSendObj.get(0);
						ArrayList evtObjs = eventBase.evtObjs;
						for(int i=0;i<evtObjs.size();i++){
							EventObj eventobj = (EventObj)evtObjs.get(i);
							int severity = eventobj.severity;
							for (int j=0; j<m_vRecipient.size(); j++) {
								message = "";
								String strRecipient = (String) m_vRecipient.get(j);
								// Hyphens are stripped so a stored number like "0912-345" is
								// dialled as "0912345".
								String strNumber = strRecipient.replaceAll("-","");
								if (severity >= ((Integer)m_vSeverity.get(j)).intValue()) {
									message = eventobj.fullEvtString;
									if ( message.length() > m_nMaxMessageLength) {
										message=message.substring(0, m_nMaxMessageLength);
                                    }

                                    // With RETRY_TIMES 2, a number failing every time is tried
                                    // three times: after each of the first two failures nCount
                                    // rises to 1 then 2 and the thread sleeps, and the third
                                    // failure meets nCount == 2 and breaks.
                                    int nCount = 0;
                                    while( !m_Sms.SendSms(strNumber, message) ) {
										if(RETRY_TIMES == nCount){
											break;
										}
                                		nCount++;
	                                    NpcMain.writeLog( m_modId, 	NpcMain.LOG_ERR, 
	                                    					6, 
	                                    					true, 
	                                    					"Send SMS to "+strRecipient+" failed, try "+nCount);
											Thread.sleep(m_nSleepMilisec);
	                                }

									// Spaces out successive messages by the configured send
									// period, whether the send succeeded or not.
									Thread.sleep(m_nSleepMilisec);
								}
							}
						}
						vSmsSendObj.remove(0);

					}
					// Polls the queue every 100 ms; an interrupt from baseCleanUp ends the loop
					// here or in any sleep.
					sleep(100);
				}
			}
			catch (InterruptedException iex) {}
			catch (Exception e) { e.printStackTrace(); }
		}
		// Cleared before cleanup so that cleanup takes its teardown branch even when setup failed.
		m_initializing=false;
		cleanup();
		ConfigHandler.setEnabled(ConfigHandler.SMS,false);
		log.debug("SMS module stop...");
		m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId,OFFLINED, m_outString);
	}
}
