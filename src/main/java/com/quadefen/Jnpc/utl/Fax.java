/*
 * Collects queued events into pending lines for each fax recipient and sends a fax once a
 * recipient has gathered MAX_COUNT lines. initialize() reads the service threshold, page size and
 * recipients into m_RecvMap, one FaxRecvObj per number, and starts the thread. run() initializes
 * the fax device, then polls the shared queue with a short sleep and passes each batch to the
 * object of every listed recipient. UpdateNotifyProc() changes the threshold, page size and
 * recipient entries while run() is active, so access to m_RecvMap is synchronized.
 */
package com.quadefen.Jnpc.utl;

import QuadeFen.NPC;

import autoraidclass.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Fax extends ServiceBase
{
	int m_srvSeverity;
	FileOutputStream m_faxFile = null;
	int MAX_COUNT;
	
	NPC m_Faxer;
	String m_strDevice = "";
	String m_localStationId = "";

	String m_outString = "";
	
	/**
	 * Pending fax lines for one number; m_recvData is the number and m_severity is that
	 * recipient's own threshold.
	 */
	class FaxRecvObj 
	{ 
		String m_recvData; 
		ArrayList m_evtList;
		int m_severity;
		
		FaxRecvObj(String recvData, int severity) 
		{	
			m_evtList = new ArrayList();
			m_recvData = recvData; 
			m_severity = severity;	
		}
	
		/**
		 * An event is kept only when its severity is at least both the service threshold and the
		 * recipient threshold. The size check runs after every event: with MAX_COUNT 3, the third
		 * kept line sends a fax of all three. A failed send keeps the lines, so each later event
		 * in the batch tries again.
		 */
		synchronized void addEvents(ArrayList events)
		{
			for(int i=0; i<events.size(); i++)
			{
				EventObj event = (EventObj)events.get(i);
				int evtSev = event.severity;
				
				if( evtSev >= m_srvSeverity && evtSev >= m_severity)
					m_evtList.add(event.fullEvtString);

				if(m_evtList.size() >= MAX_COUNT)
				{
					log.debug("Ready to send FAX "+m_recvData+getEventsString());

					if(m_Faxer.SendFax(m_recvData, getEventsString()) == false)
						NpcMain.writeLog(m_modId, NpcMain.LOG_WARN, 4, true, "Fax to "+m_recvData+" failed!");
					else
						m_evtList.clear();
				}
			}
		}

		synchronized int getEventsCount(ArrayList events)
		{
			return m_evtList.size();
		}

		/**
		 * Joins the pending lines, each followed by a newline.
		 */
		synchronized String getEventsString()
		{
			String events = "";
			for(int i=0; i<m_evtList.size(); i++)
			{
				String event = (String)m_evtList.get(i);
				events += (event+"\n");
			}
			return events;
		}
	}

	ArrayList m_vKey = new ArrayList();
	/**
	 * Maps a number to its FaxRecvObj; steps that check and then act also lock the map itself.
	 */
	Map m_RecvMap = Collections.synchronizedMap(new HashMap()); 
	
	public Fax(NpcMain npcMain, Integer modId, String modName)
	{
		super(npcMain, modId, modName);
	}

	@Override
	protected int UpdateNotifyProc(String key, String newValue, String oldValue)
	{
		// A value that is not a number makes parseInt throw out of this method.
		if(key.equals("FAX_MAXCONUT"))
		{
			MAX_COUNT = Integer.parseInt(newValue);
		}
		else if(key.equals("FAX_SEVERITY"))
		{
			m_srvSeverity = Integer.parseInt(newValue);
		}
		else if(key.startsWith("FAX_RECIPIENT"))
		{
			synchronized(m_RecvMap)
			{
				String k = null;
				// drop the old recipient entry, then add the new one
				if(oldValue!=null && oldValue.length()!=0)
				{ 
					String[] v = oldValue.split("[,]");
					k = v[0];
					m_RecvMap.remove(k);
				}
			
				// Values take the form "number,severity"; the replacement object starts empty, so
				// lines pending for the old entry are lost even when the number stays the same.
				if(newValue.length() != 0)
				{
					String[] v = newValue.split("[,]");
						
					if(v[0].length() != 0)
					{
						// A new value with no severity field gets severity 0, as in getRecipAndSeverity.
						FaxRecvObj recvObj = new FaxRecvObj(v[0],v.length > 1 ? Integer.parseInt(v[1]) : 0);

						m_RecvMap.put(v[0], recvObj);
					}
				}
				else
				{
					if(k!=null)
					{
						m_RecvMap.remove(k);	
					}
				}
			}
		}
		return 0;
	}
	
	@Override
	protected void EvtNotifyProc(Device wakeup_dev, ArrayList newEventList)
	{
		// run() picks up events by polling the queue, so nothing is done here.
		return;
	}
	
	@Override
	public boolean initialize()
	{
		ConfigHandler.setEnabled(ConfigHandler.FAX,false);
		try {
			// If this file cannot be created, start-up ends before any config is read.
			m_faxFile = new FileOutputStream("faxfile");
		} catch(Exception e) {
			return false;
		} 

		m_srvSeverity = NpcMain.cfgHandler().LoadIntKey("FAX_SEVERITY");
		m_strDevice = m_npcMain.checkAndFixFaxDevice();
		
		MAX_COUNT = NpcMain.cfgHandler().LoadIntKey("FAX_MAXCONUT");
		
		getRecipAndSeverity("FAX", "FAX_RECIPIENT");

		for(int i=0; i<m_vRecipient.size(); i++)
		{
			String recv = (String)m_vRecipient.get(i);
			int severity = ((Integer)m_vSeverity.get(i)).intValue();
			FaxRecvObj recvObj = new FaxRecvObj(recv, severity);
			m_RecvMap.put(recv, recvObj);
		}

		// The local station id is read only on these systems and stays empty elsewhere.
		if(NpcMain.OS_STRING.startsWith("Solaris") || (NpcMain.OS_STRING.startsWith("SunOS")))
			m_localStationId = NpcMain.cfgHandler().getProperty("FAX_LOCAL_STATION_ID", "");

		start();

		return true;
	}

	@Override
	public void cleanup()
	{
		baseCleanUp();
		try {
			m_faxFile.close();
		} catch(Exception e) {}
		if(m_Faxer != null)
		{
			m_Faxer.TermFax();
			m_Faxer = null;
		}
	}
	
	// check item validation before send out FAX 
	@Override
	public int configCheck(String key, String newValue, String oldValue )
	{
		return 0;
	}
	
	@Override
	public void run()
	{
		boolean initial = false;
		log.debug("Fax module start...");
		ConfigHandler.setEnabled(ConfigHandler.FAX,true);
		m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ONLINED, null);

		try
		{
			m_Faxer = new NPC();
			// Only a true result enables the loop. A false result, an exception or a missing
			// library ends run() at once, and the message set below goes out with the offline
			// notification.
			boolean result = m_Faxer.InitFax(m_strDevice, "", m_localStationId);
			if( result )
				initial = true;

		} catch(UnsatisfiedLinkError e)
		{
			NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 1, true, "initial failed in loading IFTNPC libray, check the file and your path setting.");
			m_outString = "SVRMSG:svrMsg5_11";
		} catch(Exception e) {
			NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 2, true, "initial error, maybe modem is not present or pin code not match");
			m_outString = "SVRMSG:svrMsg5_10";
		} catch(java.lang.NoClassDefFoundError e) {
			NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 3, true, "initial failed in loading IFTNPC libray, check the file and your path setting.");
			m_outString = "SVRMSG:svrMsg5_11";
		}
		
		if(initial)
		{
			List queue = getQueueObj();

			try{
				while (!Thread.currentThread().isInterrupted()) 
				{
					if(queue.size() > 0)
					{
						EventBase base = (EventBase)queue.get(0);	
						ArrayList eventObjs = base.evtObjs;
						
						// Walks the recipient list, which ServiceBase.updateNotify keeps in step
						// with m_RecvMap when numbers are added, changed or removed.
						for(int i=0; i<m_vRecipient.size(); i++)
						{
							String num = (String)m_vRecipient.get(i);
									
							synchronized(m_RecvMap)
							{
								if(m_RecvMap.containsKey(num))
								{
									FaxRecvObj recv = (FaxRecvObj)m_RecvMap.get(num);
									recv.addEvents(eventObjs);
								}
							}							
						}
						// The batch is removed once every recipient has seen it; lines whose send
						// failed stay inside each FaxRecvObj instead.
						queue.remove(0);
					}

					sleep(100);
				}//while 
			}catch(InterruptedException e) {
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		// Runs on every exit path, closing the file and terminating the fax device if one was
		// created.
		cleanup();

		log.debug("FAX module stop...");
		ConfigHandler.setEnabled(ConfigHandler.FAX,false);
		m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, OFFLINED, m_outString);
	}
}
