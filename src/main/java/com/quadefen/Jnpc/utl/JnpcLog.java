/*
 * Keeps a service log file and mails its contents over SMTP at a fixed period. initialize must
 * succeed before the thread starts: it truncates the log file and loads server, port, credentials,
 * sender, receiver and period from the configuration. run then wakes every m_sendTime hours, opens
 * a socket with startMailSocket, lets sendJnpcLogMail read the file and drive the SMTP dialog in
 * EmailSend, and ends the session with closeMailSocket. write2Log appends lines to the same file,
 * including reports of failed mailings.
 */
package com.quadefen.Jnpc.utl;

import com.quadefen.Jnpc.NpcMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import tool.Base64;
import tool.Ipv6Tool;

/**
 * @note Log for JNPC service, mailed out periodically
 *
 *
 */
public class JnpcLog extends Thread {
	
	static Logger log = Logger.getLogger("jnpc_log");
	
	NpcMain main;
	Socket m_socket = null;
	String m_filename = null;
	
	String m_strSmtpSvr;
	String m_strSender;
	String m_strAccount;
	String m_strPassword;
	
	String m_receiver="";
	int m_portSmtp = 25;	/* SMTP port, default 25 */
	int m_sendTime;		/* mail sending period, unit: hour */

	BufferedReader input;
	PrintWriter    output;

	PrintWriter	fileoutput;
		
	public JnpcLog(NpcMain aMain, String filename){
		main = aMain;
		m_filename = filename;
		setDaemon(true);	/* daemon thread, does not keep the JVM alive */
	}

    // applies a changed configuration value
    public int variableUpdateProc(
        String key,
        String newValue
    ){
        // Only these three keys are handled and the result is always 0; a new server takes effect
        // at the next startMailSocket, since the socket is opened anew each period.
        if ( key.compareTo( "LOG_SMTP" ) == 0 ){
            setSmtpServer(newValue);
        }
        else if ( key.compareTo( "LOG_SENDER_MAIL_BOX" ) == 0 ){
            setSender(newValue);
        }
        else if ( key.compareTo( "LOG_RECEIVER" ) == 0 ){
            setReceiver(newValue);
        }

        return 0;
    }

	boolean startMailSocket(){
		try{	
		
			// The address comes from Ipv6Tool for the configured server and port. On IOException
			// run writes the failure into the log file and waits for the next period.
			m_socket = new Socket(Ipv6Tool.getConnectIp( m_strSmtpSvr, m_portSmtp, 5000), m_portSmtp);
			input = new BufferedReader(new InputStreamReader(m_socket.getInputStream()));
			output = new PrintWriter( m_socket.getOutputStream(), true);
			
		}	
    	catch (IOException e) {
			return false;
		}
		
		return true;
	}
	
	void closeMailSocket(){
        try{
    		// QUIT is sent and its reply read before closing; any exception is swallowed, and the
    		// fields then keep their old values.
    		sendOut("quit");
    		input.readLine();
    		
    		if (m_socket != null) {
    			m_socket.close();
    			input.close();
    			output.close();
    			m_socket = null;
    			input = null;
    			output = null;
    		}
        } catch(Exception e){
            
        }
	}
	
	public boolean initialize(){
		
		try{	
			// overwrite the old log file
			fileoutput = new PrintWriter(new FileOutputStream(m_filename, false), true);

		}catch(FileNotFoundException e){
			log.error("Create JNPC log file failed");
			return false;
		}
		
        m_strSmtpSvr = NpcMain.cfgHandler().getProperty( "LOG_SMTP", "");
        if ( m_strSmtpSvr.length() == 0 ){
			
			NpcMain.writeLog(ConfigHandler.LOG,NpcMain.LOG_ERR,1,true,"SMTP server is not exist!  Log start failed");
			
			return false;
		}
		
		try{
			// A missing key gives "25"; a value that is not an integer ends initialization with
			// false.
			m_portSmtp = Integer.parseInt( NpcMain.cfgHandler().getProperty( "LOG_SMTP_PORT" ,"25" ) );
		}
		catch (Exception e){

			NpcMain.writeLog(ConfigHandler.LOG,NpcMain.LOG_ERR,5,true,
				"Log SMTP port is illegal format, please check it");
				
			log.debug("Log SMTP port is illegal format, please check it", e);

			return false;
		}
		
		m_strAccount = NpcMain.cfgHandler().getProperty( "LOG_SMTP_AUTH_ACCOUNT" , "");
        m_strPassword = NpcMain.cfgHandler().getProperty( "LOG_SMTP_AUTH_PASSWORD", "");
		
        m_strSender = NpcMain.cfgHandler().getProperty( "LOG_SENDER_MAIL_BOX","");
        if ( m_strSender.length() == 0 ){
		
			NpcMain.writeLog(ConfigHandler.LOG,NpcMain.LOG_ERR,2,true,"Sender's email is not exist!  Log start failed");
			
			return false;
		}
        
        m_receiver = NpcMain.cfgHandler().getProperty( "LOG_RECEIVER","");
		
		if ( m_strSmtpSvr.length() == 0 ){
			
			NpcMain.writeLog(ConfigHandler.LOG,NpcMain.LOG_ERR,3,true,"SMTP server is not exist!  Log start failed");
			
			return false;
		}
		
        m_sendTime = NpcMain.cfgHandler().LoadIntKey("LOG_SEND_PERIOD");
		
        // The period must be positive because run sleeps m_sendTime hours before each mailing.
        if ( m_sendTime <= 0 ){
			NpcMain.writeLog(ConfigHandler.LOG,NpcMain.LOG_ERR,4,true,"LOG_SEND_PERIOD is illegal, must > 0.  Log start failed");
			return false;
        }
		
		return true;
	}
	
	public void closeJnpcLog(){

        try {
            if(m_socket != null){
                m_socket.close();
                input.close();
                output.close();
            }
            if(fileoutput != null){
                fileoutput.close();
            }
    
            interrupt();
        }
        catch(Exception e){
            
        }

	}

	public void write2Log(String text){

        try {
            // Before initialize creates fileoutput, lines are dropped without error.
            if(fileoutput != null){
                fileoutput.write(text + "\n");
                fileoutput.flush();
            }
        }
        catch(Exception e){
            
        }
		
	}

	/*
	 * Sends a string to the server, appending CR and LF, then flush the
	 * stream.
	 */
	private void sendOut(String s) {
		log.error("C> "+s);
		
		output.write(s + "\r\n");
		output.flush();
	}

	/*
	 * Same as sendOut(), but keeps the sent credentials out of the log.
	 */
	private void sendSecret(String s) {
		log.error("C> ****");
		
		output.write(s + "\r\n");
		output.flush();
	}

	/*
	 * Returns the next server response as a string. This method blocks,
	 * if necessary, until a server response is available.
	 */
	private String readIn() {
		// On IOException the empty string is returned; at end of stream readLine gives null, so a
		// caller's startsWith throws and EmailSend returns null.
		String line = "";
		try{
		  line = input.readLine();
		}catch(IOException e){}
		log.error("S> " + line);
		return line;
	}
	
	String EmailSend(ArrayList rcpt, String subject, String text){
		
		int i = 0;
		String reply = "";
		String authList[] = null;
		
		try {
			// Greeting continuation lines "220-" are skipped; the last line must start with "220
			// ", otherwise that line is returned as the error.
			while(true) {
				reply = readIn();
				if (!reply.startsWith("220-"))
					break;
		    }
		    
			if (!reply.startsWith("220 ")) {
				return reply;
			}
		    
	    	sendOut("EHLO jnpc");
		    
		    // collect the AUTH mechanisms offered in the EHLO reply
			while(true) {
                reply = readIn();
                
                // Both prefixes are nine characters, so substring(9) keeps the mechanism list:
                // "250-AUTH LOGIN PLAIN" yields ["LOGIN", "PLAIN"]. The loop ends on the first
                // line not starting with "250-", which must be the final "250 " line.
                if ( reply.startsWith("250-AUTH ") || reply.startsWith("250 AUTH ") )
                    authList = reply.substring(9).split(" ");
                
      			if (!reply.startsWith("250-"))
      				break;
		    }

		    if (!reply.startsWith("250 ")) {
			    return reply;
		    } 
		} catch (Exception e) {
			return null;
		}
		
	    // sign in

		if(!m_strAccount.equals("") && authList!=null && authList.length>0) {
			
			try {
			for(int j = 0; j < authList.length; j++){
			
				if(authList[j].equals("LOGIN")) {
					sendOut("AUTH LOGIN");
					
					if(readIn().startsWith("334")){
						// LOGIN sends the account, then after a second 334 prompt the password,
						// each Base64-encoded on its own line.
						sendSecret(String.valueOf(Base64.encode(m_strAccount.getBytes())));
                                                
				        if(readIn().startsWith("334")){
                        	sendSecret(String.valueOf(Base64.encode(m_strPassword.getBytes())));
                        	if(readIn().startsWith("235")){
			            		break;
		            		}
			            }
					}
				}
				else if(authList[j].equals("PLAIN")) {
		            
		            sendOut("AUTH PLAIN");

					if(readIn().startsWith("334")){
					    // PLAIN sends one Base64 string of NUL, account, NUL, password, leaving
					    // the authorization identity empty.
					    sendSecret(String.valueOf(Base64.encode(("\0"+m_strAccount+"\0"+m_strPassword).getBytes())));
                        if(readIn().startsWith("235")){
				            break;
			            }
					}
				}
			}
			} catch (Exception e) {
				return null;
			}
		}
		
		
		try {
			if (i < rcpt.size()) {
	            sendOut("MAIL FROM: <" + m_strSender + ">");
	            reply = readIn();
	            if (!reply.startsWith("250 "))
		            return reply;
      	
                int rcptCount = 0;
                String rcptStr = "";

                    // Every recipient is tried; a 452 reply stops adding more, and only replies
                    // starting with 250 count. With none accepted, the last reply is returned.
                    for (int j = i; j < rcpt.size(); j++) {
	                    i++;
                        sendOut("RCPT TO: <" + rcpt.get(j) + ">");
                        rcptStr += rcpt.get(j) + ";";
                        reply = readIn();
                    
		                if (reply.startsWith("452"))
			                break;
            
                        if (reply.startsWith("250"))
	                    rcptCount++;    
                    }
                
	            if (rcptCount == 0)
                    return reply;

	            sendOut("DATA");
                reply = readIn();
	            if (!reply.startsWith("354 "))
	                return reply;
            
                // The To header lists each tried recipient followed by ';', e.g. "a;b;". A blank
                // line separates headers from body, and the lone "." that sendOut ends with CRLF
                // closes DATA after the body's own CRLF.
                String data = "From: " + m_strSender + "\r\n";
                data += "To: " + rcptStr + "\r\n";
                data += "Subject: " + subject +"\r\n";
                data += "\r\n";
                data += "\r\n";
            
                data += text + "\r\n";
                data += ".";
            
                sendOut(data);
	            reply = readIn();
			
                if (!reply.startsWith("250 "))
                    return reply;
            }
		} catch (Exception e){
            e.printStackTrace();
			return null;
		}
		
		// A successful mailing returns the final "250 " reply; an empty recipient list skips the
		// transaction and returns the last EHLO reply.
		return reply;
	}
	
	public void sendJnpcLogMail(){
		        
		try{
			ArrayList rcpt = new ArrayList();
			rcpt.add(m_receiver);
			
			String reply = "";
			
			BufferedReader reader = new BufferedReader(new FileReader(m_filename));
			String text = "";
			String line;
			
			while ((line = reader.readLine()) != null)
				text += (line.startsWith(".") ? "." : "") + line + "\r\n";	// a leading dot is doubled, as SMTP's DATA asks
				
			log.debug("JnpcLog: [" + m_sendTime + " hr]send mail to " + m_receiver + "...");
			
			reply = EmailSend(rcpt, "Jnpc log", text);

			// Failures are written into the log file itself, so they are mailed with the next
			// period's contents.
			if(reply == null){
				write2Log("JnpcLog: mail exception");
			}
			else if(!reply.startsWith("250 ")){
				write2Log("JnpcLog: " + reply);
			}

			reader.close();
		
		}catch(Exception e){
		}

	}
	
	public int getSendTime(){
		return m_sendTime;
	}

	public void setSender(String sender){
		m_strSender = sender;
	}

	public void setSmtpServer(String smtpsvr){
		m_strSmtpSvr = smtpsvr;
	}

	public void setReceiver(String receiver){
		m_receiver = receiver;
	}
	
	//periodically mails the log file, every m_sendTime hours
	public void run(){
		try{ //for illegal state exception
			while(!Thread.currentThread().isInterrupted()){
				
				// The first mailing comes only after a full period. 60L makes the product a long,
				// so 24 hours gives 86,400,000 ms without int overflow. An interrupt from
				// closeJnpcLog during the sleep throws InterruptedException, which ends the loop
				// and the thread.
				sleep(m_sendTime * 60L * 60 * 1000);	//in milliseconds
                
                main.writeCtlrStatus();

				// An empty log is not mailed; File.length also returns 0 for a missing file.
				if ( (new File(m_filename)).length() == 0 )
					continue;

				if (startMailSocket() == false) {
					write2Log("JnpcLog: Connect to SMTP " + m_strSmtpSvr + " failed");		
					continue;
				}

				sendJnpcLogMail();
          
				closeMailSocket();
			}
		} catch(Exception e){
		}  
	}
	
}
