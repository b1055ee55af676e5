/*
 * Sends queued events as instant messages through the rath.msnm messenger library. initialize
 * reads the account and recipients and starts the service thread. run logs in, opens switchboard
 * sessions to the recipients, then drains the event queue, building one message per recipient from
 * the events that reach that recipient's severity. An inner listener reports login results,
 * session joins and departures back through volatile flags and a synchronized session map, which
 * loginMsn and sendMessage poll. Configuration changes trigger a re-login or a session swap, and
 * cleanup logs out only once startup has finished.
 */
package com.quadefen.Jnpc.utl;

import autoraidclass.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rath.msnm.MSNMessenger;
import rath.msnm.SwitchboardSession;
import rath.msnm.entity.MsnFriend;
import rath.msnm.event.MsnAdapter;
import rath.msnm.ftp.FileMessageProcessor;
import rath.msnm.msg.MimeMessage;

public class Msn extends ServiceBase {
    /**
     * Upper bound, in milliseconds, on how long sendMessage waits for a requested session, polled
     * in 100 ms steps.
     */
    int WAIT_JOIN_SESSION_TIME = 15000;
    MSNMessenger msnm = new MSNMessenger("", "");

    /**
     * loginMsn sets this false and then spins until the listener's loginComplete or loginError
     * sets it back to true.
     */
    volatile boolean m_loginHandled = true;
    /**
     * Set by loginError so that a logout after a failed login does not trigger logoutNotify's
     * offline report and cleanup.
     */
    volatile boolean m_loginFailed = false;
    /**
     * While true, cleanup only reports status; run clears it before its final cleanup so that the
     * real teardown happens.
     */
    boolean m_initializing = true;

    // configuration parameters
    String m_handle;
    String m_password;
    String m_outString = "";
    String m_strContent = "";

    Msn m_currentObj = this;
    
    /**
     * Maps a recipient login name to its open switchboard session. Listener callbacks, the
     * re-login thread, UpdateNotifyProc and buildSessions all write it, hence the synchronized
     * map.
     */
    Map m_sessionMap = Collections.synchronizedMap(new HashMap());
    /**
     * sendMessage clears this before it requests a session, and whoJoinSession or
     * switchboardSessionAbandon sets it; any join or abandon ends the wait, not only the requested
     * recipient's.
     */
    volatile boolean m_inSession = false;


    private MsnListener msnListener = null;

    public Msn(NpcMain npcMain, Integer modId, String modName) {
        super(npcMain,modId,modName);
    }

    /**
     * Swaps in a fresh listener so that callbacks are not delivered twice, logs in with the fields
     * m_handle and m_password, and blocks until a login callback arrives. The result is the
     * library's logged-in state.
     */
    boolean loginMsn(String account, String password)
    {
        m_loginHandled = false;
        m_loginFailed = false;

        if(msnListener!=null)
        {
            msnm.removeMsnListener(msnListener);
            msnListener=null;
        }

        msnListener=new MsnListener();
        msnm.addMsnListener(msnListener);

        msnm.setInitialStatus("NLN");
        log.debug(String.format("MSN try %s login...", m_handle));

        msnm.login(m_handle, m_password);
        
        try{
            while(!m_loginHandled)
                Thread.sleep(100);
        }catch(Exception ex){
            Thread.currentThread().interrupt(); // a stop: kept for the caller's loop
        }

        return msnm.isLoggedIn();
    }

    /*
     * recipient can be null (all session will be built) or not null (for specific recipient)
     */
    private void buildSessions(String recipient)
    {
        try
        {
            if(recipient!=null)
            {
                SwitchboardSession sbs;

                // An already open session is recorded here. Otherwise doCall asks for one, and
                // whoJoinSession records it when the recipient joins, so the map fills
                // asynchronously.
                if((sbs=msnm.findSwitchboardSession(recipient))!=null)
                {
                    if(!m_sessionMap.containsKey(recipient))
                        m_sessionMap.put(recipient, sbs);
                }else{

                    try{
                        msnm.doCall(recipient);
                    }catch(Exception ex1){
                        ex1.printStackTrace();
                    }
                }
            }else
            {
                SwitchboardSession sbs;
                String name;

                for(int i=0; i<m_vRecipient.size(); i++)
                {
                    name=(String)m_vRecipient.get(i);

                    if((sbs=msnm.findSwitchboardSession(name))!=null)
                    {
                        if(!m_sessionMap.containsKey(name))
                            m_sessionMap.put(name, sbs);
                    }else{
                        try{
                            msnm.doCall(name);
                        }catch(Exception ex1){
                            ex1.printStackTrace();
                        }
                    }
                }
            }

        }catch(Exception ex1){
            ex1.printStackTrace();
        }
    }

    @Override
    public boolean initialize() {
        // The service stays disabled until run starts; a missing account returns false before any
        // thread is started.
        ConfigHandler.setEnabled(ConfigHandler.MSN, false);

        m_handle = NpcMain.cfgHandler().getProperty("MSN_USERNAME", "");
        if (m_handle.length() == 0){
            m_outString = "SVRMSG:svrMsg8_10";
            NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 1, true,
                "No Sender MSN Account, can't use the MSN service");
            m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, OFFLINED,
               m_outString);
            return false;
        }
        m_password = NpcMain.cfgHandler().getProperty("MSN_PASSWORD", "");

        getRecipAndSeverity("MSN", "MSN_RECIPIENT");

        // Turns off automatic receiving in the file-message processor.
        FileMessageProcessor.setAutoReceive(false);

        start();
        return true;
    }

    @Override
    protected void EvtNotifyProc(Device aDev, ArrayList evbs) {
    }

    @Override
    protected int UpdateNotifyProc(String key, String newValue, String oldValue) {

        // Account changes are handled on a separate thread, so this call returns at once while
        // logout and re-login run in the background; a failed re-login runs cleanup.
        if(key.compareTo("MSN_USERNAME")==0 || key.compareTo("MSN_PASSWORD")==0)
        {
             new Thread("MSN UpdateNotifyProc() re-login thread"){
                @Override
                public void run(){
                    
                    try{
                        if(key.compareTo("MSN_USERNAME")==0)
                            m_handle=newValue;
                        else if(key.compareTo("MSN_PASSWORD")==0)
                            m_password=newValue;

                        // The sessions belong to the old login, so they are dropped, and the
                        // listener is detached before logout so its logoutNotify does not run
                        // cleanup for this planned logout.
                        m_sessionMap.clear();
                        if(msnm!=null && msnListener!=null)
                        {
                            msnm.removeMsnListener(msnListener);
                            msnListener=null;
                        }

                        msnm.logout();

                        if(!loginMsn(m_handle, m_password))
                        {
                            NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 5, true,
                                    String.format("UpdateNotifyProc %s logout & login again:%s login failed, service will terminate...",key,m_handle));

                            m_outString="MSN has login failed, service will be terminated";
                            cleanup();
                        }

                    }catch(Exception ex){
                    }
                }
             }.start();

        }else if(key.startsWith("MSN_RECIPIENT"))
        {
            // A recipient value holds the name before its last comma, for example "user1,3" gives
            // "user1". If the old name has a session, an empty new value closes it; a new name
            // that already has a session, or that equals the old name, changes nothing; any other
            // name closes the old session and calls the new one. A new entry (null old value) gets
            // a session unless one exists, and an old name without a session changes nothing.
            SwitchboardSession sbs;

            String oldRecipient="";
            String newRecipient="";

            // The old value is the text before its last comma. It must contain a comma,
            // or substring throws.
            if(oldValue!=null)
                oldRecipient = oldValue.substring(0, oldValue.lastIndexOf(","));


            if(m_sessionMap.containsKey(oldRecipient) && oldValue!=null)
            {
                sbs=(SwitchboardSession)m_sessionMap.get(oldRecipient);

                try{

                    if(newValue.length()==0)
                    {
                        sbs.close();
                        m_sessionMap.remove(oldRecipient);
                    }else
                    {
                        newRecipient = newValue.substring(0, newValue.lastIndexOf(","));

                        if(m_sessionMap.containsKey(newRecipient))
                        {
                            return 0;
                        }else if(newRecipient.compareTo(oldRecipient)==0)
                        {
                            ;
                        }else
                        {
                            sbs.close();
                            m_sessionMap.remove(oldRecipient);

                            // build session again for the new recipient id
                            buildSessions(newRecipient);
                        }
                    }

                }catch(Exception ex1){
                }
            }else if(oldValue==null)
            {
                newRecipient = newValue.substring(0, newValue.lastIndexOf(","));
                if(m_sessionMap.containsKey(newRecipient))
                    return 0;

                buildSessions(newRecipient);
            }
        }

        return 0;
    }

    /**
     * Synchronized, so messages go out one at a time. When the status reads offline it logs in
     * again; if that fails it interrupts the calling thread, which ends run's loop when run is the
     * caller.
     */
    synchronized void sendMessage(String recipient,String content)
    {
        if(msnm==null)
            return;

        try{
            if(msnm.getMyStatus().compareTo("FLN")==0)
                if(!loginMsn(m_handle, m_password))
                {
                    Thread.currentThread().interrupt();

                    NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 2, true,
                            "MSN sendMessage() failed when retry login, module stop...");

                    return;
                }

            msnm.setMyStatus("NLN");
            
            buildSessions(recipient);
            // When no session is recorded yet, the flag is reset, the call is repeated, and the
            // thread sleeps for up to 150 steps of 100 ms until a join or abandon is reported.
            if(!m_sessionMap.containsKey(recipient))
            {
                m_inSession = false;

                buildSessions(recipient);

                // wait for some time to build ok and then send out the message
                for(int ii=0;!m_inSession && ii<WAIT_JOIN_SESSION_TIME; ii+=100 )
                    Thread.sleep(100);
            }

            // If no session has appeared by now, the message is dropped without a log entry.
            if(m_sessionMap.containsKey(recipient))
            {
                SwitchboardSession  session = (SwitchboardSession)m_sessionMap.get(recipient);
                MimeMessage msm = new MimeMessage(content);
                msm.setKind(2);
                msm.setEffectCode("");
                session.sendMessage(msm);
            }

        }catch(Exception ex){
            // An interrupt (a stop) is kept for the run loop; the lost message is logged.
            if(ex instanceof InterruptedException)
                Thread.currentThread().interrupt();
            NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 6, true,
                    "MSN send to " + recipient + " failed: " + ex);
        }
    }

    @Override
    public synchronized void cleanup() {
        // A cleanup during startup, for example from logoutNotify on a failed first login, only
        // reports status. Teardown waits until run() clears m_initializing.
        if(m_initializing)
        {
            m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ONLINED,
                    "SVRMSG:svrMsg8_11");
        }else{
            
            baseCleanUp();

            try{
                if(msnm!=null)
                {
                    if(msnListener!=null)
                    {
                        msnm.removeMsnListener(msnListener);
                        msnListener=null;
                    }

                    msnm.logout();
                    msnm=null;
                }
            }catch(Exception ex){
            }
        }
    }

    public int configCheck(String key, String newValue, String oldValue ) {
        return 0;
    }

    void addRemoveFriends(){
        ;
    }

    /**
     * The service thread reports online, logs in, opens sessions to all recipients, then polls the
     * queue every 100 ms until interrupted. Both the login-failure path and the loop's end reach
     * the same teardown and offline report, which carries m_outString.
     */
    @Override
    public void run() {
        log.debug("MSN module start...");

        ConfigHandler.setEnabled(ConfigHandler.MSN, true);
        m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ONLINED, null);

        if(!loginMsn(m_handle, m_password))
        {
            NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 3, true,
                    "MSN has login failed, service will be terminated");

            if(m_outString.length()==0)
                m_outString="MSN has login failed, service will be terminated";
        }else
        {
            String recipient;
            buildSessions(null);

            m_initializing = false;
            
            List queueObj = getQueueObj();

            try {
                while (!Thread.currentThread().isInterrupted()) {
                    if (queueObj.size() > 0) {
                        EventBase evt = (EventBase) queueObj.get(0);
                        ArrayList evtObjs = evt.evtObjs;

                        // Events are grouped per recipient: with a threshold of 3 and events of
                        // severity 2 and 4, only the severity-4 text, followed by CRLF, is sent.
                        // Blank recipient names are skipped.
                        for(int i=0;i<m_vRecipient.size();i++)
                        {
                            m_strContent = "";

                            recipient = (String)m_vRecipient.get(i);

                            if(recipient.length()==0)
                                continue;

                            int severity=(Integer)m_vSeverity.get(i);

                            for (int idx = 0; idx < evtObjs.size(); idx++) {
                                EventObj evtObj = (EventObj) evtObjs.get(idx);
                                if(evtObj.severity>=severity)
                                    m_strContent = m_strContent + evtObj.fullEvtString + "\r\n";
                            }

                            if(m_strContent.length()>0)
                            {
                                sendMessage(recipient,m_strContent);
                            }
                        }
                        // The head event is removed only after all recipients have been served.
                        queueObj.remove(0);
                    }
                    sleep(100);
                }
            } catch (java.lang.InterruptedException e) {
            } catch (Exception ex1) {
                ex1.printStackTrace();
            }
        }

        // Also cleared here because a failed login skips the earlier line that clears it, and
        // cleanup would otherwise only report status.
        m_initializing = false;
        cleanup();

        log.debug("MSN module stop...");

        ConfigHandler.setEnabled(ConfigHandler.MSN, false);
        m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, OFFLINED,
               m_outString);
    }

    /**
     * Callbacks from the messenger library that update the flags and session map read by loginMsn,
     * sendMessage and the run loop.
     */
    class MsnListener extends MsnAdapter{

        public void loginComplete(MsnFriend friend) {
            log.debug("MSN login completed");
            m_loginHandled = true;
        }

        /**
         * An unexpected logout reports the service offline and runs cleanup; after a login error,
         * m_loginFailed suppresses this so that run reports the failure.
         */
        public void logoutNotify() {
            if (!m_loginFailed){
                NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 4, true,
                        "MSN was logout, maybe kicked by another PC or MSN system...");
                m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId,
                        OFFLINED, "SVRMSG:svrMsg8_12");
                cleanup();
            }
        }

        public void userOffline(String loginName) {
            NpcMain.writeLog(m_modId, NpcMain.LOG_NONE, 0, false,
                    "MSN user " + loginName + " go offline......");
        }

        /**
         * Stores a readable reason in m_outString, which run reports when the service goes
         * offline, then releases loginMsn's wait with m_loginFailed set.
         */
        public void loginError(String errcd) {
            if (errcd != null && errcd.length() > 0) {
                if (errcd.equals("911")) {
                    m_outString = "MSN login err.911 - Authentication failed";
                } else if (errcd.equals("921")) {
                    m_outString = "MSN login err.921 - Server too busy";
                } else {
                    m_outString = "MSN login err." + errcd;
                }

                log.error(m_outString);
            } else {
                log.error("Unknown error");
            }
            m_loginFailed = true;
            m_loginHandled = true;
        }

        public void whoAddedMe(MsnFriend friend) {

        }

        /**
         * Stores the session under the joining friend's login name unless one is already stored,
         * and releases sendMessage's wait.
         */
        public void whoJoinSession(SwitchboardSession sbs, MsnFriend frd) {
            
            String account = frd.getLoginName();

            if (!m_sessionMap.containsKey(account))
                m_sessionMap.put(account, sbs);

            m_inSession =true;
        }

        /**
         * Also releases the wait, so an abandoned call ends it early instead of after the full
         * timeout.
         */
        public void switchboardSessionAbandon(SwitchboardSession session, String reason)
        {
            m_inSession=true;
        }

        /**
         * Only sessions that are tracked get rebuilt: the entry is removed and a new call is
         * placed so that later messages can reach the friend.
         */
        public void whoPartSession(SwitchboardSession sbs, MsnFriend frd) {

            String userName = frd.getLoginName();
            if (m_sessionMap.remove(userName) == null)
                return;

            try {
                msnm.doCall(frd.getLoginName());
            } catch (Exception ex) {
            }

        }

        public void allListUpdated() {
        }

        public void listOnline(MsnFriend onlineFriend) {
        }

        public void switchboardSessionStarted(SwitchboardSession sbs)
        {
            log.debug("Switchboard Session Started");
        }

        public void switchboardSessionEnded(SwitchboardSession sbs)
        {
            log.debug("Switchboard Session Ended");
        }

        /**
         * Only the listed codes are logged; any other code passes silently.
         */
        public void addFailed(int err_code) {
            switch (err_code) {
                case 205:
                case 208:
                    log.error("add.fail.unknown-user");
                    break;
                case 210:
                    log.error("add.fail.overflow");
                    break;
                case 215:
                    log.error("add.fail.exist");
                    break;
            }
        }

        public void buddyListModified(){
        }
    }

}
