package com.quadefen.Jnpc;

import Redundancy.RedundantListener;
import Redundancy.Redundancy;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import tool.Ipv6Tool;

/**
 * This class is use to handle most Redundancy case, major user is NpcMain class
 */
public class JnpcRedundancy implements RedundantListener
{	
	static Logger log = Logger.getLogger("jnpc_log"); 
	
	/**
	 * The header is marker bytes FA EE followed by a 2-byte little-endian command, so the payload
	 * starts at byte 4.
	 */
	static int HEADER_OFFSET = 4;
	static int DATA_SECTION_SIZE = 512;
	
	// The status definition for m_status field
	int ONLINE = 0;
	int OFFLINE = 1;
	
	int SYNC_SEC = 300;
	
	byte[] m_buf = null;
	int m_offset = -1;
	
	volatile boolean m_bCfgFileActCompleted = false;
	
	int m_status = -1;
	RequestCfgFileThread cfgFileRequester = new RequestCfgFileThread();
	Thread reqCfgFileThread = null;
	volatile ClientPackHandler m_clientHandler = null;
	HashMap m_clientMap = new HashMap();
	
	NpcMain m_npcMain;
	public JnpcRedundancy(NpcMain npcMain, int syncSec)
	{
		this.m_npcMain = npcMain;
		SYNC_SEC = syncSec;
	}
	
	/**
	 * Zeroes the whole buffer first. A buffer shorter than 4 bytes is left all zeros, with no
	 * marker.
	 */
	void makeHeader(byte[] buf, int cmd)
	{
		Arrays.fill(buf, (byte)0);
		if(buf.length >= HEADER_OFFSET)
		{
			buf[0] = (byte)0xFA;
			buf[1] = (byte)0xEE;
			writeInt2Byte(buf, cmd, 2, 2);
		}
	}
		
	/**
	 * Little-endian: bytes 01 02 read as 0x0201 = 513. With size 4, a top byte of 0x80 or more
	 * shifts into the sign bit and gives a negative int.
	 */
	public static int byte2Int(byte[] buf, int offset, int size)
	{
		int result = 0;
		for(int i=0, j=offset; j < offset+size; i++, j++)
			result += (buf[j] & 0xFF) << (8*i);
		
		return result;
	}
	
	/**
	 * Little-endian, keeping only the low writeSize bytes. For example, 513 in 2 bytes is written
	 * as 01 02, and higher bits are dropped.
	 */
	public static void writeInt2Byte(byte[] recvByte, int value, 
	          int offset, int writeSize)
	{		
		Arrays.fill(recvByte, offset, (offset+writeSize), (byte)0);
		for(int i=0, j=offset; j < offset+writeSize; i++, j++)
		{
			recvByte[j] = (byte) ((value >> 8*i) & 0xFF);
		}
	}

	public int clientTimeout() {

		return 0;
	}

	/**
	 * Request a new cfg file from the server and wait until it has been received,
	 * SYNC_SEC seconds at the most
	 */
	public int prepareSendReleaseRequest(Socket client) 
	{
		log.debug("prepareSendReleaseRequest()");
		
		// Cleared before the request so that a transfer finished earlier cannot end this wait.
		m_bCfgFileActCompleted = false;
		try
		{
			// Blocks with no upper bound until serverConnected installs a handler.
			while (this.m_clientHandler == null)
				Thread.sleep(100);			
			m_clientHandler.sendCfgFileRequest();
		}
		catch(Exception e)
		{
			
		}
		
		// SYNC_SEC*10 sleeps of 100 ms make SYNC_SEC seconds; 300 gives 3000 rounds.
		for (int i = 0; i < SYNC_SEC*10 && !m_bCfgFileActCompleted; i++)	// a peer without a config sends none
		{
			try
			{
				Thread.sleep(100);
			}
			catch(Exception e)
			{
				
			}
		}
		
		// Returns 0 whether or not the file arrived; only m_bCfgFileActCompleted tells them apart.
		return 0;
	}


	/**
	 * Create a thread to send cfg file request to remote proxy listener every
	 * SYNC_SEC seconds
	 */
	void startCfgFileRequestThread()
	{
		try
		{
			log.debug("Restart JnpcRedundancy run().............");
			if (reqCfgFileThread != null)
				reqCfgFileThread.interrupt();	// one request thread at a time
			reqCfgFileThread = new Thread(cfgFileRequester);
			reqCfgFileThread.start();
		}
		catch(IllegalThreadStateException e)
		{
			e.printStackTrace();
		}	
	}
	
	
	/**
	 * Switch to backup state: stop all controllers, restart self if
	 * configured, then start the periodic cfg file request thread
	 */
	public int systemChange2BackupUnit()
	{
		// Marked offline before the controllers are stopped.
		m_status = OFFLINE;
		
		log.debug("systemChange2BackupUnit()");
		
		m_npcMain.killAllControllers();
		m_npcMain.setNpcStatusCmd(NpcMain.DO_STOP_STATUS);	

		// Restart self
		if(m_npcMain.getRestartNpcMode())
		{
			try
			{			
				String javaLib = System.getProperty("java.class.path");
				new ProcessBuilder(NpcMain.WIN_PLATFORM ? "javaw" : "java", "-classpath", javaLib, "com.quadefen.Jnpc.NpcMain").inheritIO().start();
				
	    		Thread.currentThread().sleep(5000);
	    		System.exit(-100); 
			}
			catch(Exception e)
			{
			}
		}
		startCfgFileRequestThread();
		
		return 0;
	}

	/**
	 * JNPC redundancy accept a new client connection
	 */
	public int newConnectionAccepted(Socket client)
	{
		InetAddress peer = client.getInetAddress();
		m_npcMain.m_jaldeRo.addProxy(peer.getHostAddress());
		// Keyed by the socket object, which serverRecv uses to look up the same handler.
		m_clientMap.put(client, new ServerSendHandler(client));
		return 0;
	}
	
	/**
	 * Call by redundant listener handler in server side: confirm a cfg file
	 * request and send the cfg file to the client's data port
	 */
	public int serverRecv(Socket client, byte[] tmpBuf, int recvSize)
	{
		// Packets without the FA EE marker are ignored.
		if((tmpBuf[0] == (byte)0xFA) && (tmpBuf[1] == (byte)0xEE))
		{
			// Check command
			int clientCmd = byte2Int(tmpBuf, 2, 2);
			if(clientCmd == 1)
			{
				log.debug("Receive send cfg file request");
				// Client: send cfg file
				
				ServerSendHandler sendHandler = (ServerSendHandler)m_clientMap.get(client);
				
				// Bytes 4..7 hold the port of the client's RandomDataServer.
				int hostPort = byte2Int(tmpBuf, HEADER_OFFSET, 4);
				if(sendHandler != null)
				{
					try
					{
						// The confirm goes over the control socket; the file itself goes over a
						// separate connection to hostPort.
						sendHandler.sendConfirm(1, 0);
						sendHandler.sendCfgFile(client.getInetAddress().getHostAddress(), hostPort);
					}
					catch(IOException e)
					{
					}	
				}		
			}
		}
		return 0;
	}


	/**
	 *  Queue a received redundancy package for the client handler
	 */
	public int clientRecv(Socket socket, byte[] buf, int size)
	{
		log.debug("Received redundant package! Length: " + size);
		if((size > 0))
		{
			if ((buf[0] == (byte)0xFA) && (buf[1] == (byte)0xEE))
			{
				if(m_clientHandler != null)
					m_clientHandler.addRecvPackage(buf);
			}
		}
		return 0;
	}

	/**
	 * Create the client handler and, while offline, start the cfg file
	 * request thread
	 */
	public int serverConnected(String ip, Socket socket) 
	{
		ClientPackHandler old = m_clientHandler;
		// The new handler is stored before the old one is interrupted, so waiters in
		// prepareSendReleaseRequest never see null between connections.
		m_clientHandler = new ClientPackHandler(socket);
		if (old != null)
			old.interrupt();	// the handler of an earlier connection ends
	
		// m_redundant is still null while Redundancy's constructor runs (its status is then offline)
		if(m_npcMain.m_redundant == null || m_npcMain.m_redundant.getRedundantStatus() == Redundancy.STATUS_OFFLINE)
		{
			startCfgFileRequestThread();
		}
		return 0;
	}

	/**
	 * Go back online and stop the cfg file request thread
	 */
	public int serverOnlined() 
	{
		// So notify system can back online
		log.debug("Server ready online...");
		m_status = ONLINE;
		m_npcMain.setNpcStatusCmd(NpcMain.DO_START_STATUS);
		
		ClientPackHandler old = m_clientHandler;
		// Cleared first so that no caller picks up the handler being interrupted.
		m_clientHandler = null;
		if (old != null)
			old.interrupt();
		m_bCfgFileActCompleted = false;
		// Stops the periodic requests that run only while offline.
		if(reqCfgFileThread != null)
		{
			reqCfgFileThread.interrupt();
			reqCfgFileThread = null;
		}
		return 0;
	}

	public int systemTerminated(Exception e)
	{
		
		return 0;
	}

	/**
	 * In OFFLINE state, keep sending to peer every SYNC_SEC seconds 
	 * to get a new cfg config file, in support redundancy scenario
	 *
	 */
	class RequestCfgFileThread implements Runnable 
	{
		public void run()
		{
			try 
			{
				while (!Thread.currentThread().isInterrupted()) 
				{
					// The first request goes out only after a full SYNC_SEC wait. An interrupt
					// during the sleep ends the loop through InterruptedException.
					Thread.currentThread().sleep(SYNC_SEC*1000);
					log.debug("Listener alive...");
					try
					{
						if(m_clientHandler != null)
							m_clientHandler.sendCfgFileRequest();
					}		
					catch(IOException e)
					{
					}	
				}
			}
			catch (InterruptedException concluded) 
			{
			}
		}
	}
	
	
	/**
	 * In server side, read JNPC config file, connect to the client's
	 * random data port and send out config file
	 *
	 */
	class ServerSendHandler
	{
		Socket socket;
		OutputStream out;
		
		ServerSendHandler(Socket socket)
		{
			this.socket = socket;
			try
			{
				out = socket.getOutputStream();
			}
			catch(Exception e)
			{}
		}
		
		void sendConfirm(int confirmCmd, int result) throws IOException
		{
			// Confirm layout: FA EE, 2-byte command, 2-byte result, all little-endian.
			byte[] sendBuf = new byte[6];
			sendBuf[0] = (byte)0xFA;
			sendBuf[1] = (byte)0xEE;
			
			writeInt2Byte(sendBuf, confirmCmd, 2, 2);
			writeInt2Byte(sendBuf, result, 4, 2);
			
			out.write(sendBuf);
			out.flush();
		}
		final String CFG_FILE = "./config";
		
		/**
		 * step1: open config file, read the content into cfgByte, first 4 byte is
		 * length of the config file
		 * 
		 * step2: Connect to the random data port on client side
		 * step3: Send out config file with size header
		 */
		void sendCfgFile(String hostIp, int hostPort)
		{	
			try
			{
				FileInputStream fin = new FileInputStream(CFG_FILE);
				// available() is taken as the whole file size. The frame is a 4-byte length plus
				// the content, so a 1000-byte file is sent as 1004 bytes.
				int cfgLen = fin.available(); 
				byte cfgByte[] = new byte[cfgLen+4];				
				
				// the first 4 byte will be config file length, and then file content
				writeInt2Byte(cfgByte, cfgLen, 0, 4);			
				fin.read(cfgByte, 4, cfgLen);
				fin.close();
				
				Socket clientDataConn;
				try 
				{		
					clientDataConn = new Socket(Ipv6Tool.getConnectIp(hostIp, hostPort, 10*1000), hostPort);  // Set 10 sec timeout
				} catch (IOException e) 
				{
					log.error("Connect to client data port "+hostPort+" failed");
					return;
				}
				
				clientDataConn.getOutputStream().write(cfgByte);
				clientDataConn.getOutputStream().flush();
				clientDataConn.close();
			}		
			catch(FileNotFoundException e)
			{
				log.error("File config file not found, send action abort");
				return;
			}
			catch(IOException e)
			{
				log.error("Send new cfg file to redundancy server failed, socket closed");
				return;	
			}
			
			log.debug("JNPC cfg file has sent!");
		}
	}

	/**
	 * This Thread Handle send initial request to listener, including  
	 * open a random port, spawn a thread wait remote side to send over cfg config file
	 *
	 */
	class ClientPackHandler extends Thread
	{	
		Socket socket ;
		OutputStream out;
		
		List m_listPackage = Collections.synchronizedList(new ArrayList());
		Object mutex = new Object();
		
		ClientPackHandler(Socket socket)
	    {
			this.socket = socket;
			try
			{
				out = this.socket.getOutputStream();
			}
			catch(Exception e)
			{}
			
			// Daemon, so it never keeps the JVM alive. The thread starts from its own constructor.
			this.setDaemon(true);
			this.start();
	    }
		
		void addRecvPackage(byte[] packageData)
		{
			m_listPackage.add(packageData);
		}
		
		void removeRecvPackage(int index)
		{
			m_listPackage.remove(index);
		}
				
		/**
		 * Open a random data port to accept a new config file, then send
		 * CMD: ( FA EE 01 00 + port ) to the server
		 * @throws IOException
		 */
		void sendCfgFileRequest() throws IOException
		{
			// Each request opens its own listener on a fresh port.
			RandomDataServer randomDataServer = new RandomDataServer();
			if(randomDataServer.port == -1)
			{
				log.error("RandomDataServer bind free port failed");
				return;
			}
			
			// Eight bytes: FA EE 01 00, then the port. For example, port 50000 (0xC350) is sent as
			// 50 C3 00 00.
			byte[] sendBuf = new byte[HEADER_OFFSET+4];
			makeHeader(sendBuf, 1);
			writeInt2Byte(sendBuf, randomDataServer.port, HEADER_OFFSET, 4);
			
			out.write(sendBuf);
			out.flush();
		}
		
		
		/**
		 * CMD: random data port
		 * 
		 * Listen a new port and accept a socket connection
		 * If the peer does not connect within SYNC_SEC seconds, give up
		 *
		 */
		class RandomDataServer extends Thread
		{
			ServerSocket svr;
			int port;
			int index = 1;
			int length = 1;
			int offset = 0;
			int writeSize = 0;
			byte[] buf = new byte[DATA_SECTION_SIZE];
			byte[] data = null;

			RandomDataServer()
			{	
				try
				{
					// Port 0 lets the system pick any free port.
					svr = new ServerSocket(0);
					svr.setSoTimeout(SYNC_SEC*1000);	// a peer that never connects leaves no listener behind
					port = svr.getLocalPort();
					log.debug("RandomDataServer bind in port " + port);
				}
				catch(IOException e)
				{
					e.printStackTrace();
					port = -1;
					return;
				}
				
				// Started only when the bind succeeded. On failure port stays -1 and no thread
				// runs.
				this.start();
			}
			
			public void run()
			{	
				Socket clientSocket = null;
				try 
				{
					int recvLen = 0;
					ByteArrayOutputStream received = new ByteArrayOutputStream();
					clientSocket = svr.accept();
					// The listener closes after the first connection, so each server receives at
					// most one transfer.
					svr.close();
					// length starts at 1 so the loop runs at least once; the first chunk then
					// replaces it with the real length.
					while ((!clientSocket.isClosed()) && (offset < length)) 
					{
						InputStream in = clientSocket.getInputStream();
						
						Arrays.fill(buf, (byte)0);	// Clear buffer
						recvLen = in.read(buf);
						if(recvLen == -1) // Failed
						{
							return;
						}
						
						int subOffset = 0;
						if(index == 1)
						{
							// The first chunk must carry the 4-byte length field. A negative value
							// ends the transfer.
							length = byte2Int(buf, 0, 4);							
							if(length < 0)
							{
								return;
							}
							subOffset = 4;	// Remove length field
							
							// Caps the first chunk at the declared length. If fewer than 4 bytes
							// arrived, this goes negative and is caught below.
							writeSize = (recvLen-subOffset) > length?length:(recvLen-subOffset);	
						}
						else
						{
							// Later chunks are capped at the bytes still missing, length minus
							// offset.
							writeSize = ((recvLen+offset) > length) ? (length-offset):recvLen;							
						}
						
						if(writeSize < 0)
						{
							return;
						}
						received.write(buf, subOffset, writeSize);
						offset += writeSize;
						index++;
					}
					clientSocket.close();
					data = received.toByteArray();
					
					// Write cfg.new file which duplicate finished
					FileOutputStream fout = new FileOutputStream("./config.new", false); 
					fout.write(data);
					fout.flush();
					fout.close();
					log.debug("Write to config.new, " + data.length + " bytes");
					
					m_bCfgFileActCompleted = true;
				} 
				catch (IOException e)
				{ }
				finally
				{
					try
					{
						svr.close();
						if (clientSocket != null)
							clientSocket.close();	// also when the transfer broke off
					}
					catch (IOException e)
					{ }
				}
			}
		}
		
	    int handleClientPackage(byte recvBufs[])
	    {
			int clientCmd = byte2Int(recvBufs, 2, 2);
			if(clientCmd == 1)
			{
				// Server: Confirm client request
			}
			return 0;
	    }

		public void run()
		{
			try 
			{
				while (!Thread.currentThread().isInterrupted())
				{
					// Polls every 100 ms and handles at most one package per round, oldest first.
					if(m_listPackage.size() > 0)
					{
						handleClientPackage((byte[])m_listPackage.get(0));
						removeRecvPackage(0);
					}
						
					sleep(100);
				}
			} 
			catch (InterruptedException concluded)
			{}
		}
	}

}
