/*
 * Sends queued event batches as SMTP mail on a worker thread, with one message per severity level.
 * initialize() reads the SMTP settings from config under a prefix chosen by the module id (EMAIL
 * or PHONEHOME), probes the server and calls start(). run() takes the head of the shared event
 * queue and builds a body for each severity level. It hands each body to EmailSend() over a socket
 * that startMailSocket() opens and closeMailSocket() closes. EmailSend() runs the SMTP dialogue
 * through sendOut(), sendSecret() and readIn(), which share the stream fields set while a socket
 * is open; UpdateNotifyProc() applies config changes, and EvtNotifyProc() wakes run() after
 * repeated failures.
 */
package com.quadefen.Jnpc.utl;

import autoraidclass.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import tool.Base64;
import tool.Ipv6Tool;

public class Email extends ServiceBase
{
	/**
	 * Config key prefix; it stays null when the module id is neither EMAIL nor PHONEHOME, and
	 * every key read then starts with "null_".
	 */
	String module;
	
	/**
	 * Number of attempts per queued batch before run() waits for a new event.
	 */
	static int RETRY_COUNT = 3;
	static int RETRY_SLEEP = 5000;
	
	/**
	 * Body of the mail being built; run() rebuilds it for each severity level.
	 */
	public String m_strContent = "";
	String m_strDeviceId = "";
	boolean m_bUpdate = false;

	Socket m_socket = null;
	
	String m_strSmtpSvr;
	String m_strSender;
	String m_subject;
	String m_strAccount;
	String m_strPassword;

	String m_outString = "";
    
	int m_portSmtp = 25;
	
	/**
	 * Streams over m_socket, set by startMailSocket() and set back to null by closeMailSocket(),
	 * so sendOut() and readIn() only work between those two calls.
	 */
	BufferedReader input;
    PrintWriter output;
    
	/**
	 * True when the most recent connect attempt, whether a probe or a real session, failed.
	 */
	protected boolean smtpSrvFailed;
	
	public Email(NpcMain npcMain, Integer modId, String serviceName)
	{
		super(npcMain, modId, serviceName);
		if(modId.intValue() == ConfigHandler.EMAIL)
			module = "EMAIL";
		else if(modId.intValue() == ConfigHandler.PHONEHOME)
			module = "PHONEHOME";
	}
	
	@Override
	public boolean initialize()
	{
		// The service stays disabled until run() enables it; each early return below leaves it
		// offline.
		ConfigHandler.setEnabled(m_modId, false);
		m_strSmtpSvr = NpcMain.cfgHandler().getProperty(module+"_SMTP_SERVER", "");
	
		try {
			m_portSmtp = Integer.parseInt(NpcMain.cfgHandler().getProperty(module+"_SMTP_PORT", "25"));
		} catch (Exception e) {
			NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 9, true, "SMTP port is illegal format, please check it");
			log.debug("SMTP port is illegal format, please check it",e);
			// m_outString is still empty at this point, because no SMTP message is assigned before
			// the port check.
			m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, OFFLINED, m_outString);
			return false;
		}
		
		m_strAccount = NpcMain.cfgHandler().getProperty(module+"_SMTP_AUTH_ACCOUNT", "");
		m_strPassword = NpcMain.cfgHandler().getProperty(module+"_SMTP_AUTH_PASSWORD", "");
		
		if(m_strSmtpSvr.length()==0)
		{
			m_outString = "SVRMSG:svrMsg3_1";
			NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 1, true, "SMTP server is not exist!");
			m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, OFFLINED, m_outString);
			return false;
		}
		m_strSender = NpcMain.cfgHandler().getProperty(module+"_SENDER_MAIL_BOX", "");
		if(m_strSender.length()==0)
		{
			m_outString = "SVRMSG:svrMsg3_2";
			NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 2, true, "Sender mail box is not exist!");
			m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, OFFLINED, m_outString);
			return false;
		}
		
		m_subject = NpcMain.cfgHandler().getProperty(module+"_SUBJECT", "");
		getRecipAndSeverity(module, module+"_RECIPIENT");
		
		try {
			// Probe connection only: a failure is logged and announced, but start-up goes on,
			// because each send opens its own connection.
			Socket dummy = new Socket(Ipv6Tool.getConnectIp(m_strSmtpSvr, m_portSmtp , 5000), m_portSmtp);
			dummy.close();
			smtpSrvFailed = false;
		} catch (IOException e) {
			NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 3, true,
					"SMTP server " + m_strSmtpSvr + " port " + m_portSmtp + " cannot connect when initializing ... will try it when sending");
			log.debug("",e);
			smtpSrvFailed = true;
		}
		if(smtpSrvFailed)
		{
			String outString = "svrCustomMsg" + m_modId +"_1";
			m_npcMain.getDynCfgObj().sendServerCustomNotifyMsg(null, 3, 3, outString.getBytes(), outString.length());
		}
		
		// run() executes on the started thread and is what turns the service enabled and online.
		start();

		return true;
	}
	
	@Override
	public void  cleanup()
	{
		baseCleanUp();
	}
	
	private boolean startMailSocket()
	 {
		 try{
            m_socket = new Socket(Ipv6Tool.getConnectIp(m_strSmtpSvr, m_portSmtp , 5000), m_portSmtp);
            input = new BufferedReader(new InputStreamReader(m_socket.getInputStream()));
            output = new PrintWriter( m_socket.getOutputStream(), true );
            smtpSrvFailed = false;
			return true;
		} catch (IOException e) {
			NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 4, true,
					"SMTP server " + m_strSmtpSvr + " port " + m_portSmtp + " cannot connect ...");
			log.debug("",e);
			smtpSrvFailed = true;
			return false;
		}
	}
	 
	/**
	 * Sends QUIT and reads one reply, ignoring any error, then closes the socket and streams and
	 * clears the fields so the next startMailSocket() starts from nothing.
	 */
	private void closeMailSocket()
	 {
		
		try 
		{
			sendOut("quit");
			input.readLine();

		} catch (Exception e) {
		}
		
		if(m_socket!=null)
		{
			try {
				m_socket.close();
			} catch (IOException e) {
			}
			try {
				input.close();
			} catch (IOException e) {
			}
			output.close();
			m_socket = null;
			input = null;
			output = null;
		}
	 }

	/**
	 * Runs one SMTP session (greeting, EHLO, optional AUTH, MAIL FROM, one RCPT TO per address,
	 * DATA) and returns the last server reply line; run() takes a reply starting with "250 " as
	 * delivered and null as an I/O or protocol failure.
	 */
	private String EmailSend( ArrayList addrList, String subject, String content )
	{
		int i,j=0;
		String line = "";
		String rcptStr;
		String headers;
		String authList[] = null;
		boolean isAuthDone = false;

		try{		

			// The greeting may span several "220-" lines; only a final "220 " line lets the
			// session go on.
			do
			{
				line = readIn();
				log.debug("Respond from SMTP(length "+line.length()+"):"+line);

			}while (line.startsWith("220-"));

			if (!line.startsWith("220 "))
				return line;
				
			sendOut("EHLO jnpc");
			
			do
			{
				line = readIn();
				if (line.startsWith("250-AUTH ") ||
					line.startsWith("250 AUTH ") )//This should be AUTH LOGIN PLAIN ...
				{
					// Skipping the 9-character prefix, "250-AUTH LOGIN PLAIN" gives the mechanism
					// list [LOGIN, PLAIN].
					authList = line.substring(9).split(" ");
				}
				
			}while (line.startsWith("250-"));

			if (!line.startsWith("250 "))
				return line;	
		}catch(Exception e)
		{
			return null;
		}

		// Check if we need Auth
		if (!m_strAccount.equals("") && authList!=null && authList.length>0)
		{
			try{
			// Mechanisms are tried in the server's order; a reply other than 334 moves on to the
			// next one, and the first 235 reply ends the loop.
			for (i=0;i<authList.length;i++)
			{
				j=0;
				if (authList[i].equals("LOGIN"))
				{
					sendOut("AUTH LOGIN");
					if (!readIn().startsWith("334"))//Username:
						continue;
					sendSecret(String.valueOf(Base64.encode(m_strAccount.getBytes())));
					if (!readIn().startsWith("334"))//Password:
						continue;
					sendSecret(String.valueOf(Base64.encode(m_strPassword.getBytes())));
					if (readIn().startsWith("235"))
					{
						isAuthDone = true;
						break;
					}						
				}
				else if (authList[i].equals("PLAIN"))
				{
					sendOut("AUTH PLAIN");
					if (!readIn().startsWith("334"))//empty
						continue;
					// PLAIN sends a single Base64 token built from NUL, account, NUL, password.
					sendSecret(String.valueOf(Base64.encode(("\0"+ m_strAccount +  "\0" + m_strPassword).getBytes())));
					if (readIn().startsWith("235"))
					{
						isAuthDone=true;
						break;
					}
				}
			}
			}catch(Exception e)
			{
				return null;
			}
		}

		// j is still 0 here, so the mail transaction is skipped only for an empty address list;
		// the final EHLO reply, which starts with "250 ", is then returned, and run() counts the
		// batch as sent.
		if(j < (addrList.size()))
		{
			try{
				sendOut("MAIL FROM: <" + m_strSender + ">");

				line = readIn();
				if (!line.startsWith("250 "))
					return line;

				int rcptCount = 0;
				rcptStr = "";
				// A 452 reply ends the loop early; any other reply counts as accepted only when it
				// starts with 250.
				for(i = j; i<addrList.size(); i++)
				{	
					j++;

					sendOut("RCPT TO: <" + addrList.get(i) + ">");

					// Every address sent in RCPT TO, accepted or not, ends up in the To header.
					rcptStr += addrList.get(i)+";";

					line = readIn();
					if(line.startsWith("452"))
						break;
					else 
					{
						if(line.startsWith("250"))
							rcptCount++;
					}
				}

				// With no accepted recipient, the last RCPT reply is returned; it does not start
				// with "250 ", so run() logs it and retries.
				if(rcptCount == 0)
					return line; 
				else
				{
					sendOut("DATA");
					line = readIn();
					if (!line.startsWith("354 "))
						return line;

					headers = "From: " + m_strSender + "\r\n";
					headers += "To: " + rcptStr + "\r\n";
					headers += "Subject: "+subject+"\r\n\r\n\r\n";//extra \r\n after the headers
					
					// sendOut appends the final CRLF, which completes the CRLF . CRLF end-of-data
					// marker.
					sendOut(headers + content + "\r\n.");

					// The reply to the end of data is the result that run() checks for "250 ".
					line = readIn();
					return line;
				}
			}catch(Exception e)
			{
				log.debug("",e );
				return null;
			}
		}
		return line;
	}

    @Override
    protected synchronized void EvtNotifyProc(Device  device, ArrayList events)
    {
        // Wakes run() when it is waiting after RETRY_COUNT failed attempts; an event that comes
        // during the attempts keeps it from waiting.
        m_bUpdate = true;
        notify();
    }
    
	@Override
	protected int UpdateNotifyProc(String key, String newValue, String oldValue)
	{
		// Returns -1 when a connection setting is unchanged or the new port is not a number, and 0
		// otherwise. Subject and sender take effect with the next mail. Example: _SMTP_PORT "abc"
		// returns -1 and keeps the old port.
		if(key.compareTo(module+"_SUBJECT") == 0)
		{
            m_subject = newValue;
            log.debug(module+": mail subject changed to '"+newValue+"'");

		}	
		else if(key.compareTo(module+"_SENDER_MAIL_BOX") == 0)
		{
			m_strSender = newValue;
		}	
		else if(key.compareTo(module+"_SMTP_SERVER") == 0|| 
				key.compareTo(module+"_SMTP_AUTH_ACCOUNT") == 0|| 
				key.compareTo(module+"_SMTP_AUTH_PASSWORD") == 0||
				key.compareTo(module+"_SMTP_PORT") == 0)
		{
			//if there is no change for these keys , it means no need to do anything.
			if(key.compareTo(module+"_SMTP_SERVER") == 0)
			{
				if (newValue.compareTo(m_strSmtpSvr)==0)
					return -1;
				m_strSmtpSvr = newValue;
			}
			else if(key.compareTo(module+"_SMTP_PORT") == 0)
			{
				//check and compatible to port number
				int port=0;							
				try {			
					port = Integer.parseInt(newValue);							
				} catch (NumberFormatException e) {
					return -1;
				}
				if(port == m_portSmtp)
					return -1;
				m_portSmtp = port;
			}
			else if(key.compareTo(module+"_SMTP_AUTH_ACCOUNT") == 0)
			{
				if (newValue.compareTo(m_strAccount)==0)
					return -1;
				m_strAccount = newValue;		
				// A credential change is used at the next session and needs no probe.
				return 0;
			}
			else if(key.compareTo(module+"_SMTP_AUTH_PASSWORD") == 0)
			{
				if (newValue.compareTo(m_strPassword)==0)
					return -1;
				m_strPassword = newValue;
				return 0;
			}
			// Reached only for a changed server or port, so the probe uses the new values.
			try {
				Socket dummy = new Socket(Ipv6Tool.getConnectIp(m_strSmtpSvr, m_portSmtp , 5000), m_portSmtp);
				dummy.close();
				smtpSrvFailed = false;
			} catch (IOException e) {
				NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 5, true,
						"SMTP server " + m_strSmtpSvr + " port " + m_portSmtp + " cannot connect after SMTP config was changed ... will try it when sending");
				log.debug("",e);
				smtpSrvFailed = true;
			}
		}	

		return 0;
	}

	private void sendOut(String msg)
	{
		// Protocol traffic goes to the error log; the AUTH credentials go through sendSecret.
		log.error("C> "+msg);
		output.write( msg + "\r\n");
		output.flush();
	}

	// Same as sendOut(), but keeps the sent credentials out of the log.
	private void sendSecret(String msg)
	{
		log.error("C> ****");
		output.write( msg + "\r\n");
		output.flush();
	}

	/**
	 * On an I/O error, or at end of stream, the result is empty or null; a null makes the
	 * caller's next check throw, which EmailSend turns into its null result.
	 */
	private String readIn()
	{
		String response = "";
		try
		{
			response = input.readLine();						
		} catch (IOException e)
		{
			log.debug("",e);
		}
		log.error("S> "+response);
		
		return response;
	}

	// check item validation before send out event notification
	@Override
	public int configCheck(String key, String newValue, String oldValue )
	{
		return 0;
	}
	
	public int sendMail(int severity, EventBase event, ArrayList recipient)
	{
		return 0;
	}

	@Override
	public void run()
	{
		int i,j=0;
		ArrayList recipient = new ArrayList();
		log.debug(module+" module start...");
		ConfigHandler.setEnabled(m_modId,true);
		m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ONLINED, null);
		List queue = getQueueObj();

		try{
			while (!Thread.currentThread().isInterrupted()) 
			{
				m_bUpdate = false;
				retry:
				for(i=0; i<RETRY_COUNT; i++) 
				{
					if(queue.size() > 0)
					{
						EventBase base = (EventBase)queue.get(0);
						ArrayList eventObjs = base.evtObjs;

						// The body for level N lists every event with severity >= N and goes to
						// recipients whose configured level equals N. Example with levels 1 to 3:
						// events of severity 1 and 3 put both lines in the level 1 body and only
						// the severity-3 line in the level 2 and 3 bodies; a level without any
						// matching event is skipped.
						for(int severity = 1; severity<=ConfigHandler.SEVERITY_LEVEL;severity++)
						{
							recipient.clear();

							//reset email content
							m_strContent = "";

							for(j=0; j<eventObjs.size(); j++)
							{
								EventObj event = (EventObj)eventObjs.get(j);
								if(event.severity >= severity)
									m_strContent += event.time+", "+event.evtString+"\r\n";
							}
							if(m_strContent.length() == 0)
								continue;

							for(j=0; j<m_vRecipient.size(); j++)
							{

								String str = (String)m_vRecipient.get(j);
	
								if(str.length() == 0)
									continue;

								if(((Integer)m_vSeverity.get(j)).intValue() == severity)
								{
									recipient.add(str);
								}
							}

							if(m_modId == ConfigHandler.EMAIL)
							{		
								// Each level opens a fresh connection; every failure path below
								// sleeps and then starts the next attempt.
								if(startMailSocket() == false)
								{	
									NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 6, true, "Connect to SMTP server failed");
									sleep(RETRY_SLEEP);
									continue retry;
								}

								String ret = EmailSend(recipient, m_subject
										+", Name:"+base.ctlName
										+", UID " + base.uid
										+", IP " + base.ip
										+", mail date/time: " + NpcMain.generateDateTimeString()
										, m_strContent);
								
								closeMailSocket();
								
								if(ret == null)
								{
									NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 7, true, "Error in sending email");
									sleep(RETRY_SLEEP);
									continue retry;
								}

								if(!ret.startsWith("250 "))
								{
									NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 10, 
											true, ret);
									sleep(RETRY_SLEEP);
									continue retry;
								}
							}
							//for PhoneHome
							else
							{
								// A -1 result from sendMail triggers a retry in the same way as
								// the mail failures above.
								int ret = sendMail(severity, base, recipient);
								if(ret == -1)
								{
									sleep(RETRY_SLEEP);
									continue retry;
								}
							}
	
						}
						queue.remove(0);
					}
					// Reached after success or when the queue is empty; break leaves i below
					// RETRY_COUNT, so no wait follows.
					sleep(100);
					break;
				}// retry_count

				// i only reaches RETRY_COUNT when all tries failed; the batch stays queued and the
				// thread waits for the next event notification, unless one came during the tries.
				if(i == RETRY_COUNT)
				{
					NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 8, true, "Connect to SMTP server failed "+RETRY_COUNT+" times, will restart when next new event arrival");
					synchronized(this) {if (!m_bUpdate) this.wait();} //mark stop until new alert
				}
			}
		}catch(InterruptedException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}

		// Reached when an interrupt during sleep or wait, or any other exception, ends the loop;
		// the service then reports itself offline.
		cleanup();
		log.debug(module+" module stop...");
		ConfigHandler.setEnabled(m_modId,false);
		m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, OFFLINED, null);
	}

}
