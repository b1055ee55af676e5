package com.quadefen.Jnpc.utl;

import autoraidclass.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.selvarix.MessagingNetwork;
import org.selvarix.MessagingNetworkException;
import org.selvarix.MessagingNetworkListener;
import org.selvarix.test.ICQMessagingTest;
import org.selvarix.test.ICQMessagingTest_Applet;
import org.selvarix.util.joe.StringUtil;

public class Icq2k extends ServiceBase{

  //default connection retry counter
  int RETRY_COUNT = 3;
  
  boolean m_bUpdate = false;
  String m_strContent = "";
  String m_loginId;
  String m_password;
  String m_outString = "";

  //true while the service is still starting up; cleanup() then only notifies the monitor
  boolean m_initializing = true;

  /**
   * Status codes are the ones statusChanged() handles: 1 online, 2 busy, 3 offline. The field
   * starts offline, so run() only enters its main loop after the listener reports 1.
   */
  int icqStatus = 3; //offline

  private static Logger CAT = Logger.getLogger(ICQMessagingTest_Applet.class.getName ());

  ICQMessagingTest cfg = new ICQMessagingTest();

  private MessagingNetwork m_plugin;
  String contactList;

  //constructor; get values for the ICQ related parameters from configuration structure cfg
  public Icq2k(NpcMain npcMain, Integer modId, String modName){
    super(npcMain,modId,modName);

    try {
        String pluginClassName = cfg.REQPARAM_MESSAGING_NETWORK_IMPL_CLASS_NAME.trim ();
        CAT.info ("Instantiating class \"" + pluginClassName + "\"...");
        // The plugin class is named in the configuration. Any failure to load or init it exits the
        // JVM with status 1.
        m_plugin = (MessagingNetwork) Class.forName (pluginClassName).newInstance();
        m_plugin.init();

    } catch (Throwable t) {
        CAT.error ("exception", t);
        System.exit (1);
    }

    contactList = null;
    StringBuffer contactListBuf = new StringBuffer ();
    // Comma-separated IDs are joined with newlines and no trailing newline. For example, "a,b,c"
    // gives "a\nb\nc".
    StringTokenizer st = new StringTokenizer (cfg.REQPARAM_CONTACT_LIST_LOGIN_IDS, ",");
    while (st.hasMoreTokens ()) {
        contactListBuf.append (st.nextToken ());
        if (st.hasMoreTokens ())
            contactListBuf.append ("\n");
    }
    contactList = contactListBuf.toString ();
  //end of constructor

  }

  public boolean initialize(){

    //disable ICQ corresponding icons
    ConfigHandler.setEnabled(ConfigHandler.ICQ,false);

    //get ICQ number
    m_loginId = NpcMain.cfgHandler().getProperty("ICQ_NUMBER","");
    if( m_loginId.length() == 0){
        m_outString = "SVRMSG:svrMsg7_10";
      NpcMain.writeLog(m_modId,NpcMain.LOG_NONE,2 ,false ,
        "ICQ number can't find, ICQ service will be terminated!");

      //notify the system monitor
      m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId,
          OFFLINED,
          m_outString);

      return false;
    }

    //get ICQ password
    m_password = NpcMain.cfgHandler().getProperty("ICQ_PASSWORD","");

    //listener for ICQ events
    m_plugin.addMessagingNetworkListener(new IcqMessagingNetworkListener());

    //initialize other helping structure
    getRecipAndSeverity("ICQ","ICQ_RECIPIENT");

    //start this thread (ServiceBase)
    start();

    return true;
  }

  public void cleanup(){
    if (m_initializing == true) {
      //notify the monitor
      m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId,
          ONLINED,
          "SVRMSG:svrMsg7_11");
    }
    else {
      baseCleanUp();

      try {
        if (m_plugin != null) // null once an earlier cleanup (e.g. command 12's) has logged out
          m_plugin.logout(m_loginId);
      }
      catch (Exception e) {
        e.printStackTrace();
        log.error("ICQ logout fail!");
      }

      m_plugin = null;
    } //end of if (m_initializing == true)
  }

  boolean login(String loginId,String password){
    try {
      // The fields m_loginId and m_password are sent, not the arguments. UpdateNotifyProc sets the
      // fields before calling login().
      m_plugin.login(m_loginId,
                     m_password,
                     null,
                     1); //online

    }
    catch (MessagingNetworkException e) {
      NpcMain.writeLog(m_modId,NpcMain.LOG_NONE,1 ,false ,
        "ICQ " + m_loginId + " login fail!");
      NpcMain.writeLog(e);
      m_outString = e.getMessage();
      return false;
    }

    return true;
  //end of login()
  }

  void logout(){
    try {
      m_plugin.logout(m_loginId);
    }
    catch (Throwable t) {
      CAT.error ("exception", t);
    }

  //end of logout
  }

  protected void EvtNotifyProc(Device device,ArrayList evtObjs){
    //not used, events are taken from the message queue in run()
  //end of EvtNotifyProc()
  }

  protected int UpdateNotifyProc(String key, String newValue, String oldValue){
    //on a changed ICQ number or password, take the updated value
    //    and re-connect to ICQ server
    if( (key.compareTo("ICQ_NUMBER") == 0) || (key.compareTo("ICQ_PASSWORD") == 0)){
      if( (key.compareTo("ICQ_NUMBER") == 0) )
        m_loginId = newValue;
      else if( (key.compareTo("ICQ_PASSWORD") == 0) )
        m_password = newValue;
  
      // The old session is logged out, there is a 100 ms pause, and then login runs again. If the
      // pause is interrupted, -1 is returned without logging in again.
      logout();  //logout the old session
      try{
        Thread.sleep(100);  //sleep for short
      }
      catch (Exception e){
        return -1;
      }
      login(m_loginId,m_password);
    }


    return 0;
  //end of UpdateNotifyProc
  }

  public int configCheck(String key, String newValue, String oldValue){
    return 0;

  }

  //the running thread
  public void run(){

    log.debug("ICQ2K module start...");

    //Enable ICQ icon on monitor
    ConfigHandler.setEnabled(ConfigHandler.ICQ,true);

    //notify the system monitor
    m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId,
        ONLINED,
        null);

    int count=0;
    boolean bRet = false;

    // This makes up to RETRY_COUNT + 1 attempts; with 3 that is four. The first failure retries at
    // once, and later failures wait 10 s. A successful login that has not yet been reported online
    // still uses up an attempt.
    while(count <= RETRY_COUNT){

      bRet = login(m_loginId,m_password);

      if (bRet == false){
        if(count != 0){
          try{
            sleep(10000);  //sleep for a while
          }
          catch (Exception e){
            break;
          } //end of try
        } //end of if(count != 0)

        //if retry count set to 0, never retry
        if(RETRY_COUNT == 0){
          break; //will run out of while loop
        }

        log.debug("Login failed, ICQ will try again after 10sec...");
      }
      else {  //==true, that is, login success
        if(icqStatus == 1){ //online
            break;
        }
        else if (icqStatus == 2){ //busy
            //busy: try logging in again
        }

      } //end of if (bRet == false)
      count++;
    } //end of while(count <= RETRY_COUNT)

    // Success is judged by the status the listener reported, not by login()'s return value.
    if(icqStatus != 1){
      m_outString = "ICQ has failed after retrying " + RETRY_COUNT + " times, service will be terminated";

      NpcMain.writeLog(m_modId, NpcMain.LOG_NONE, 2, false, m_outString);
    }
    else{
      //for monitor
      m_initializing = false;
      m_npcMain.getDynCfgObj().serviceStatusChangeNotify(
        m_modId,
        ONLINED,
        "SVRMSG:svrMsg7_1");
        
        List queueObj = getQueueObj();

        // main loop of the message service
        try {
            // Queue entries are handled one at a time. A recipient whose content is empty is not
            // sent anything, but the 3 s pause still follows. An empty recipient name is skipped
            // without a pause.
            while(!Thread.currentThread().isInterrupted()){
                // check if there is object in message queue
                if ( queueObj.size() > 0 ){

                    // get event objects from the first message object stored in the queue
                    ArrayList evts = ((EventBase)queueObj.get(0)).evtObjs;

                    // begin sending string with event string, if severity match
                    for (int i=0; i < m_vRecipient.size(); i++){
                        m_strContent = "";
                        String recipient = (String)m_vRecipient.get(i);
                        if ( recipient.length() == 0 ) continue;
                        int severity = ((Integer)m_vSeverity.get(i)).intValue();
                        
                        for (int j=0; j < evts.size(); j++) {

							EventObj evtObj = (EventObj)evts.get(j);
                                // Each recipient receives only the events at or above its own
                                // severity, one per line ending in CRLF.
                                if (evtObj.severity >= severity) {
                                    m_strContent += evtObj.fullEvtString + "\r\n";
                                } 
                            
                        } // end for j

                        if(m_strContent.length() > 0){
	                        m_plugin.sendMessage (m_loginId, recipient, m_strContent);
                        }
						
			sleep(3000);
                        
                    } // end for i 
                                    
                    // An entry is removed only after every recipient has been handled. If
                    // sendMessage throws, the loop ends and the entry stays in the queue.
                    queueObj.remove(0);
                }
                
                sleep(100);
            }
        }
        catch (InterruptedException e) {
        }
        catch (Throwable t) {
                CAT.error ("exception", t);
                t.printStackTrace();
        }

    } //end of if(icqStatus != 1)

    // Cleared here as well, so cleanup() takes the full path and logs out, even when login never
    // reached online.
    m_initializing = false;
    cleanup();

    log.debug("ICQ module stop...");

    //monitor icon
    ConfigHandler.setEnabled(ConfigHandler.ICQ,false);

    //for monitor
    m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId,
        OFFLINED,m_outString);

  } //end of run()


  //Listener for ICQ message handling
  class IcqMessagingNetworkListener implements MessagingNetworkListener {

      public void messageReceived (byte plugin_id, String from_login_id, String to_login_id, String message) {
		         CAT.info ("incoming message from " + from_login_id + " to " + to_login_id + " (len: " + message.length () + "):\r\n\"" + message + "\"");
      }

      public void contactsReceived (byte plugin_id, String from_login_id, String to_login_id, String reserved_login_ids[], String reserved_nicknames[]) {
          StringBuffer sb = new StringBuffer ("incoming contacts from " + from_login_id + " to " + to_login_id + ", number of contacts=" + reserved_nicknames.length + ":\r\n");
          for (int i=0; i<reserved_nicknames.length; i++)
              sb.append ("  nick=" + StringUtil.toPrintableString (reserved_nicknames [i]) + "\r\n" + "  uin =" + StringUtil.toPrintableString (reserved_login_ids [i]) + "\r\n");
          String str = sb.toString ();
          CAT.info (str);
      }

      public void statusChanged (byte plugin_id, String to_login_id, String from_login_id, int status, int reason_code, String reason_msg) {
          String statusStr = "invalid: " + status + " (BUGGG!)";
          // The status is stored for every value, including unknown ones, before the switch.
          icqStatus = status;

          switch (status) {
              case 1:
                  statusStr = "online";
                  break;
              case 2:
                  statusStr = "busy";
                  break;
              case 3:
                  statusStr = "offline";
                  // A running service is stopped by its own thread, which owns m_plugin and
                  // cleans up at the end of run(); while starting, cleanup() only notifies.
                  if (m_initializing)
                      cleanup();
                  else
                      interrupt();
                  break;
              default:
                  break;
          }
          log.debug ("ICQ status: " + statusStr);
      }
          
      } // end IcqMessagingNetworkListener
	
}
