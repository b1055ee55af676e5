/*
 * Pages recipients about queued events through the native NPC pager interface. initialize loads
 * the recipients, their severity thresholds and the serial device, saves a platform default device
 * when one is needed, then starts the service thread. run opens the pager on that device and pages
 * each event to every recipient whose threshold it reaches. On interruption or failure it releases
 * the pager and reports the service offline, with the reason kept in m_outString.
 */
package com.quadefen.Jnpc.utl;

import QuadeFen.NPC;

import autoraidclass.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.util.ArrayList;
import java.util.List;

public class Pager extends ServiceBase {
    NPC m_Pager;
    String m_strDevice = "";
    String m_outString = "";
    int m_srvSeverity;

    public Pager(NpcMain npcMain, Integer modId, String modName) {
        super(npcMain,modId,modName);
    }

    @Override
    public int UpdateNotifyProc(String key, String newValue, String oldValue) {
        return 0;
    }


    @Override
    protected void EvtNotifyProc(Device aDev, ArrayList evbs) {
    }

    @Override
    public boolean initialize() {
        boolean needUpdate = false;

        ConfigHandler.setEnabled(ConfigHandler.PAGER, false);

        // get Configured settings
        m_srvSeverity = NpcMain.cfgHandler().LoadIntKey("PAGER_SEVERITY");
        m_strDevice = NpcMain.cfgHandler().getProperty("PAGER_DEVICE", "");
        getRecipAndSeverity("PAGER", "PAGER_RECIPIENT");

        // restore default settings by platform type when the settings are blank
        String sysName = System.getProperty("os.name");
        String sysArch = System.getProperty("os.arch");

        // On Windows any device setting is cleared. Elsewhere a blank setting gets a default by OS
        // and architecture; for example, Linux gets ttyS0. An unlisted OS keeps the device blank,
        // and the blank value is still saved.
        if(sysName.startsWith("Windows"))
        {
            if(m_strDevice.length()!=0)
            {
                m_strDevice="";
                needUpdate=true;
            }
        }

        if(!sysName.startsWith("Windows") && m_strDevice.length()==0)
        {
            if (sysName.startsWith("Solaris") || sysName.startsWith("SunOS"))
            {
                if (sysArch.startsWith("x86"))
                    m_strDevice = "cua0";
                else if (sysArch.startsWith("sparc"))
                    m_strDevice = "cua/a";
            }else if (sysName.startsWith("Linux")){
                m_strDevice = "ttyS0";
            }else if (sysName.startsWith("AIX")){
                m_strDevice = "tty0";
            }

            needUpdate=true;
        }

        // Writes the adjusted device back to the stored configuration so that the next start reads
        // it.
        if(needUpdate)
        {
            m_npcMain.saveKeyValueAndSaveCfg2BinFile(
                    "PAGER_DEVICE", m_strDevice);

            log.debug("OS: " + sysName + ", arch: " + sysArch);
            log.debug("Smart fix Pager device to: " + m_strDevice);
        }

        start();        
        return true;
    }

    @Override
    public void cleanup() {
        // Terminates and clears the pager, so a later call, or the check at the end of run, finds
        // nothing left to release.
        baseCleanUp();
        if(m_Pager!=null)
        {
            m_Pager.TermPager();
            m_Pager=null;
        }
    }

    public int configCheck(String key, String newValue, String oldValue ) {
        return 0;
    }

    @Override
    public void run() {
        boolean initOK = false;
        String strContent = "";
        log.debug("Pager module start...");

        ConfigHandler.setEnabled(ConfigHandler.PAGER, true);
        m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ONLINED, null);

        try{

            // Creating NPC can throw linkage errors when the native library cannot be loaded; the
            // Error catches below turn these into a status message. Any failure leaves initOK
            // false.
            m_Pager = new NPC();
            initOK = m_Pager.InitPager(m_strDevice);

        }catch(java.lang.UnsatisfiedLinkError ex){

            NpcMain.writeLog(m_modId, NpcMain.LOG_NONE, 0, false,
                    "Pager initial failed in loading IFTNPC libray, check the file and your path setting.");
            m_outString="SVRMSG:svrMsg6_11";

        }catch(Exception ex1){

            NpcMain.writeLog(m_modId, NpcMain.LOG_NONE, 0, false,
                    "Pager initial error, maybe modem is not present");
            m_outString="SVRMSG:svrMsg6_10";

        }catch(java.lang.NoClassDefFoundError ex2){

            NpcMain.writeLog(m_modId, NpcMain.LOG_NONE, 0, false,
                    "Pager initial failed in loading IFTNPC libray, check the file and your path setting.");
            m_outString="SVRMSG:svrMsg6_11";

        }

        // Without a successful init the loop is skipped and the thread goes straight to teardown.
        if(initOK)
        {
            List queueObj = getQueueObj();

            try {
                while (!Thread.currentThread().isInterrupted()) {
                    if (queueObj.size() > 0) {
                        EventBase evt = (EventBase) queueObj.get(0);
                        ArrayList evtObjs = evt.evtObjs;                        

                        // Each event is checked against every recipient's threshold and paged
                        // once to each recipient that it reaches.
                        for (int idx = 0; idx < evtObjs.size(); idx++) 
                        {
                            EventObj evtObj = (EventObj) evtObjs.get(idx);
                            int severity = evtObj.severity;
                            strContent = evtObj.fullEvtString + "\r\n";

                            for(int id=0;id<m_vRecipient.size();id++)
                            {
                                // An event of severity 3 with thresholds 2 and 4 is paged to the
                                // first recipient only. Blank recipient names are not skipped
                                // here.
                                if(severity>=(Integer)m_vSeverity.get(id)){
                                    m_Pager.SendPager((String)m_vRecipient.get(id), strContent);
                                }
                            }                        
                        }
                        queueObj.remove(0);
                    }

                    sleep(100);
                }
            } catch (java.lang.InterruptedException e) {
            } catch (Exception ex1) {
                ex1.printStackTrace();
            }
        }

        // Releases the pager before the offline report is sent.
        cleanup();
       
        log.debug("Pager module stop...");
        ConfigHandler.setEnabled(ConfigHandler.PAGER, false);
        m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, OFFLINED,
               m_outString);

        // cleanup() normally has already terminated and released the pager
        if(m_Pager!=null)
            m_Pager.TermPager();
    }

}
