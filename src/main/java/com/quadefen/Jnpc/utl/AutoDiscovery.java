/*
 * Finds device agents by sending a small UDP probe to every address in configured ranges and
 * collecting the replies. initialize stamps the local IPv4 address into the probe, reads the range
 * and rescan settings, starts a background listener on the client port and then calls start(). run
 * walks each range and sends one probe per address to the agent port, then waits while the
 * listener turns each reply carrying the two-byte marker into an agent IP in the configuration.
 * When run finishes it disables the feature, reports the service offline with a status message,
 * saves the configuration and calls cleanup.
 */
package com.quadefen.Jnpc.utl;

import autoraidclass.Device;

import com.quadefen.Jnpc.NpcMain;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tool.Ipv6Tool;

public class AutoDiscovery extends ServiceBase {
    static int AUTODISCOVERY_AGENT_PORT = 58640;
    static int AUTODISCOVERY_CLIENT_PORT = 58641;
    /**
     * Rescan period in milliseconds; zero means no extra wait after a scan.
     */
    int m_rescanTime = 0;
    /**
     * Eight-byte probe payload: bytes 0–1 hold the marker that replies must also carry, bytes 4–7
     * the local address, and the rest stay zero.
     */
    byte[] msg = new byte[8];
    /**
     * Milliseconds to wait for replies after the last probe of a scan.
     */
    int timeout = 30000;
    DatagramSocket probeSocket = null;
    InetAddress server = null;
    ThreadDiscoveryMonitor threadMonitor = null;
    String rangeValue;
    String m_outString = "";    

	public AutoDiscovery(NpcMain npcMain, Integer modId, String serviceName) 
	{
		super(npcMain, modId, serviceName);
        Arrays.fill(msg, (byte)0);
        msg[0] = (byte)0xFA;
        msg[1] = (byte)0xAE;
	}

	public boolean initialize() 
	{
		try {
			byte[] ip = InetAddress.getByName(m_npcMain.getLocalIP()).getAddress();
			// Copies the first four address bytes into offsets 4–7.
			System.arraycopy(ip, 0, msg, 4, 4);
        } catch (java.net.UnknownHostException e) {
            NpcMain.writeLog(m_modId, NpcMain.LOG_ERR, 
                    1, true, 
                    "No IP address for the host could be found");
            return false;
        }                
		
        rangeValue = NpcMain.cfgHandler().getProperty("AUTODISCOVERY_RANGE");
        
        String val = NpcMain.cfgHandler().getProperty("AUTODISCOVERY_RESCAN_TIME");
        if (val != null) {
            // The setting is in minutes, e.g. 5 becomes 300000 ms; a non-numeric value throws
            // NumberFormatException out of initialize.
            m_rescanTime = Integer.parseInt(val) * 60 * 1000;
        } else
		{
            // With no setting, the default 0 is written back so the key exists in the
            // configuration.
            m_npcMain.saveKeyValueAndSaveCfg2BinFile("AUTODISCOVERY_RESCAN_TIME", Integer.toString(m_rescanTime));
		}
        
		// The listener binds its port before any probe goes out, so early replies are not lost.
		startDiscoveryThread();

		try 
		{
			// A failure from start() is only printed; initialize still reports success.
			start();
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		return true;
	}
	
	void startDiscoveryThread() 
	{
		try 
		{
			// The constructor binds the client port, so if that port is in use the exception is
			// printed here and threadMonitor stays null.
			threadMonitor = new ThreadDiscoveryMonitor();
	        // As a daemon, the listener does not keep the JVM alive.
	        threadMonitor.setDaemon(true);			
	        threadMonitor.start();			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * Synchronized so concurrent stops act on the monitor once; clearing the field makes later
	 * calls no-ops.
	 */
	synchronized void stopDiscoveryThread() 
	{
		if (threadMonitor != null) 
		{
			threadMonitor.setStop();
			threadMonitor = null;
		}		
	}
	
	class ThreadDiscoveryMonitor extends Thread 
	{
	    DatagramSocket replySocket = null;
	    InetAddress server = null;

	    ThreadDiscoveryMonitor() throws SocketException, java.net.UnknownHostException {
	    	replySocket = new DatagramSocket(AUTODISCOVERY_CLIENT_PORT);
	    	server = InetAddress.getLocalHost();
	    }

	    public void setStop() {
            // An interrupt alone does not unblock DatagramSocket.receive; closing the socket makes
            // receive throw, which ends run's loop.
            this.interrupt();
            if (replySocket != null)
            	replySocket.close();
	    }

	    public void run() {
	        byte[] buff = new byte[1024];
	        DatagramPacket msgPacket = new DatagramPacket(buff, buff.length);

	        while (true) 
	        {
	            try 
	            {
	                // Cleared so the marker check cannot see bytes left from an earlier packet.
	                Arrays.fill(buff, (byte)0);
	                replySocket.receive(msgPacket);
	                if (buff[0]!=(byte)0xFA || buff[1]!=(byte)0xAE)
	                    continue;

	                InetAddress address = msgPacket.getAddress();                
	                String ip = address.getHostAddress();
	                log.debug("auto-discovery monitor find device agent " + ip + " for " + ip);

	                // The sender's address, normalized, is registered as an agent; this runs once
	                // for each matching reply.
	                NpcMain.cfgHandler().addAgentIP( NpcMain.convert2StandardIp(ip) );
	            }
                catch (Exception e) {
                   e.printStackTrace();
                   // Any receive failure, including the one setStop causes by closing the socket,
                   // ends the listener.
                   break;
                }
	        }
	    }
	}	
	
	protected void EvtNotifyProc(Device device, ArrayList nodes) 
	{
	     // not necessary
	}
	
	protected int UpdateNotifyProc(String varName, String value, String info) 
	{
        // The rescan time is converted from minutes as in initialize, and a bad number is printed
        // while the old value is kept; a new range takes effect on the next run. The method always
        // returns 0.
        if (varName.equals("AUTODISCOVERY_RESCAN_TIME")) 
        {
            try 
            {
                m_rescanTime = Integer.parseInt(value) * 60 * 1000;
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
        } else if (varName.equals("AUTODISCOVERY_RANGE")) 
        {
        	try {
        		rangeValue = value;
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            }
        }
                
		return 0;	    
	}	
	
    public int configCheck(String varName, String value, String info) 
    {
        // not necessary
        return 0;
    }
    
	@Override
	public void cleanup() 
	{
        baseCleanUp();
        stopDiscoveryThread();
        // The interrupt wakes run from its sleeps, and run's InterruptedException catch leads into
        // its shutdown steps.
        if (isInterrupted() == false)
            interrupt();

        // Closes the probe socket in case run left it open, as on the no-range path.
        if (probeSocket != null)
        	probeSocket.close();
        
        m_npcMain.getDynCfgObj().sendServerCustomNotifyMsg(null, 1, 1, null, 0);
        m_npcMain.m_jaldeRo.reSendAllNotify();
        
        log.debug("@AutoDiscovery cleanup...");
    }

	@Override
	public void run() {
        log.debug("AutoDiscovery module start...");
        // The feature is marked enabled and the service online here; the matching disable and
        // offline steps follow the try block.
        ConfigHandler.setEnabled(ConfigHandler.AUTODISCOVERY, true);
        m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ONLINED, null);
        NpcMain.setAutoDiscoveryStatus(NpcMain.AUTODISCOVERY_SCANNING);
      
        List nodes = this.getQueueObj();
        try 
        {
        	if (Thread.currentThread().isInterrupted() == false) 
        	{
                // Discards one queued node if present; the queue is not otherwise used.
                if (nodes.size() > 0)
                    nodes.remove(0);

				int totalIP = 0;  

                probeSocket = new DatagramSocket();
                
                if (rangeValue == null || rangeValue.length() == 0)
                {
                	// With no range, no probes are sent and run goes straight to its shutdown
                	// steps with this message; cleanup closes probeSocket.
                	m_outString = "SVRMSG:svrMsg10_10";
                }                
                else
                {
	                String rangeList[] = rangeValue.split(",");
	                if (rangeList.length > 0)
	                {
		                for (int t = 0; t < rangeList.length; t++)
		                {
		                	if (rangeList[t].length() == 0)
		                		continue;		                	
		                	
		                	String ipList[] = rangeList[t].split("\r");
		                	if (ipList.length == 1)
		                		ipList = rangeList[t].split(":");
		                	
		                	if (ipList.length == 2)
		                	{
		                		byte[] ipNext = null;
		                		byte[] ipUpper = null; 		                		 
		                		try
		                		{
			                		InetAddress ipHost;
			                		// If either address fails to resolve, the whole entry is
			                		// skipped.
			                		ipHost = InetAddress.getByName(ipList[0]);		           
			                		ipNext = ipHost.getAddress();
			                		ipHost = InetAddress.getByName(ipList[1]);
			                		ipUpper = ipHost.getAddress();		
		                		}
		                		catch (Exception e)
		                		{	
		                			log.debug("InetAddress.getByName", e);
		                			continue;
		                		}
		                		
		                		int[] octets = new int[ipNext.length];

		                		double numberOfIp = 1;		                		
	                			for (int s = 0; s < ipNext.length; s++)
	                			{
	                				octets[s] = ipNext[s] & 0xFF;

	                				numberOfIp += ((ipUpper[s] & 0xFF) - (ipNext[s] & 0xFF)) * Math.pow(256, ipNext.length - 1 - s);
	                			}
	                			
	                			for (int q = 0; q < numberOfIp; q++)
	                			{		                				
                					InetAddress ipaddr;
                					try
                					{		                				
	                					// ipaddr is taken from ipNext before it is advanced, so
	                					// the first probe goes to the start address.
	                					ipaddr = InetAddress.getByAddress(ipNext);
                					}
		                			catch (Exception e)
		                			{
		                				log.debug("", e);
		                				break;
		                			}
                					
		                			log.debug("AutoDiscovery try " + ipaddr.toString());
	                                ++octets[octets.length - 1];
	                                if (!(octets[octets.length - 1] <= 255)) {
	                                	octets[octets.length - 1] = 0;
	                                	
	                                    if ((octets.length - 1) > 0) {
	                                    	++octets[octets.length - 2];
	                                    	ipNext[octets.length - 2] = (byte)octets[octets.length - 2];
	                                    }
	                                }
	                                ipNext[octets.length - 1] = (byte)octets[octets.length - 1];
	                                
	                                //0 1 2 3
	                                // 172.16.128 -> 172.16.129
	                                for (int s = octets.length - 2; s >=0; s--)
	                                {
	                                	// carry into the next higher octet when above 255
	                                	if (!(octets[s] <= 255))
	                                	{
	                                		octets[s] = 0;	                                		
	                                    	ipNext[s] = (byte)0;
	                                            
	                                        if (s > 0) {
	                                        	++octets[s - 1];	                                	
	                                        	ipNext[s - 1] = (byte)octets[s - 1];
	                                        }	                                	
	                                	}		                                	
	                                }		                                
	                                // One probe per address; the 10 ms pause spaces them, so 258
	                                // addresses take at least about 2.6 s.
	                                Ipv6Tool.sendDatagramPacket(probeSocket,msg, ipaddr, AUTODISCOVERY_AGENT_PORT );		                                
	                                totalIP++;		                                
	                                Thread.sleep(10);
	                			}
		                	}
			                // The count is logged and reset for each range entry.
			                log.debug("AutoDiscovery had scanned "+totalIP+" IP(s)");
		                	totalIP = 0;	                	
		                }	                
	                }
		                
		        	probeSocket.close();		        	
		        	// After the last range the reply window stays open for timeout, while the
		        	// listener keeps collecting replies.
		        	sleep(timeout);
		        	
		        	if (m_rescanTime != 0)
		        	{
		        		// A nonzero rescan time stretches the total wait to that period, e.g. 5
		        		// minutes adds 270000 ms, before the shutdown steps below; with zero, the
		        		// finished-scan message is kept for the offline report.
		        		sleep(m_rescanTime - timeout);
		        	}
		        	else
		        	{
		                m_outString = "SVRMSG:svrMsg10_1";
		        	}
                }
        	}
		} 
        catch (InterruptedException e) 
        {
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        } 
        
        // Every exit of the try, including an interrupt, ends here: the feature is disabled, the
        // status set to idle, the service reported offline with m_outString, and the configuration
        // saved before cleanup.
        m_npcMain.setCfgVariable("AUTODISCOVERY_ENABLED", "Disable");
        ConfigHandler.setEnabled(ConfigHandler.AUTODISCOVERY, false);
        log.debug("AutoDiscovery module stop...");
        NpcMain.setAutoDiscoveryStatus(NpcMain.AUTODISCOVERY_IDLE);
        m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, OFFLINED, m_outString);	
		m_npcMain.saveCfg2BinFile();
        this.cleanup();
	}			
}
