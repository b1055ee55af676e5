/*
 * Serves one connected client on its own thread: run reads each request into a buffer, checks the
 * header CRC, dispatches on the opcode to a handler and writes one reply per request. Handlers
 * read request fields from fixed offsets of inMsg.msg and leave the reply in outMsgBytes. When a
 * handler returns a code other than 350, or leaves no reply, run builds a reply carrying that
 * code. Authentication is per connection: an opcode 85 request with a correct password sets a flag
 * for that user index, and the add and set-password requests check those flags. Device and log
 * lookups go through the JaldeRo server, whose log list is refreshed before use and whose uid set
 * is locked while it is read.
 */
package jaldero;

import autoraidclass.Device;
import autoraidclass.SAFTE.Battery;
import autoraidclass.SAFTE.SAFTEDevice;
import autoraidclass.SAFTE.SAFTEUnit;
import autoraidclass.SAFTE.TemperatureSensor;
import autoraidclass.SAFTE.VoltageSensor;
import autoraidclass.concurrent.CopyOnWriteArrayList;
import autoraidclass.data.DataManager;
import autoraidclass.data.Disk;
import autoraidclass.data.EIObject;
import autoraidclass.data.LogicalDrive;

import com.quadefen.Jnpc.NpcMain;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.Socket;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import tool.Tool;

public class ClientHandler extends Thread
{

	JaldeRo server;
	Socket socket;
	BufferedInputStream in;
	BufferedOutputStream out;
	/**
	 * Holds one whole request: 40 header bytes, up to 4080 data bytes and 4 CRC bytes, since 40 +
	 * 4080 + 4 = 4124; each request overwrites it.
	 */
	byte[] buf = new byte[4124];
	int readbytes;
	/**
	 * Reply bytes for the current request, built by the handlers through cmd and written by run.
	 */
	byte [] outMsgBytes;
	InputMessage inMsg;
	CreateOutputMsg cmd = new CreateOutputMsg();
	/**
	 * One flag per server password slot, indexed by the user index sent in requests; this class
	 * only sets flags to true after a correct password and does not clear them while the
	 * connection lasts.
	 */
	boolean hasAuthenticate[] ;
    /**
     * Event-log size seen at the previous error scan on this connection, so a scan reports only
     * growth; it starts at 0, so the first scan reports the whole log size.
     */
    int lastEvtCnt = 0;
	public ClientHandler(Socket socket,JaldeRo server,ThreadGroup g)
	{
		// The thread takes the client's host address as its name and joins group g.
		super(g,socket.getInetAddress().getHostAddress());
		this.socket = socket;
		this.server = server;
        // Sized from the number of server passwords when the client connects.
        hasAuthenticate = new boolean[server.password.length];
        for(int i=0;i<hasAuthenticate.length;i++)
            hasAuthenticate[i] = false;
	}
	
	public void run()
	{
		try 
		{
			in = new BufferedInputStream(socket.getInputStream());
			out = new BufferedOutputStream(socket.getOutputStream());
			
			// Loops until readRequest reports a stream end before a full header; each pass answers
			// exactly one request.
			while((readbytes=readRequest())!=-1)
			{
				inMsg = new InputMessage(buf, readbytes);
				// Cleared on each pass so a reply left by the previous request is never resent; a
				// handler that returns 350 without building one falls back to the generic reply
				// below.
				outMsgBytes = null;
				
				int rst = inMsg.checkHeaderCRC();

				// A result of 350 from the CRC check lets the opcode be dispatched; any other code
				// skips the handlers and is sent back as the reply's result.
				if( rst == 350) 
				{
					switch( inMsg.getValue( inMsg.FD_OPCODE) ) 
					{
						case 85 :
							rst = handleGetAuthenticateKey();
							break;
						case 86:
							rst = handleSetPassword();
							break;
						case 83:
							rst = handleAddPrimary();
							break;
						case 84:
							rst = handleAddProxy();
							break;
						case 80 :
							rst = handleGetAllDevice();
							break;
						case 87 :
							rst = handleGetDevicePage();
							break;
						case 88 :
							rst = handleGetCollectedDeviceErrInfo();
							break;
						case 81 :
							rst = handleGetEvtLogSize();
							break;
						case 9: 
							rst = handleGetEvtRecord();
							break;
						case 106 :							
						    rst = handleGetDeviceComponentInfo(inMsg);
							break;
						// Any other opcode is answered with 348.
						default:
							rst = 348; 
					}
				}
				// Error codes from the CRC check or a handler, or a missing reply, fall back to a
				// reply built from the request and the code alone.
				if( rst != 350 || outMsgBytes == null) 
				{
					outMsgBytes = cmd.createMsg(inMsg,rst);
				}
				out.write(outMsgBytes);
				out.flush();
			}

		}
		catch (IOException e) {e.printStackTrace();}
		// Reached after the stream ends or after an IOException; the socket is closed in both
		// cases.
		close();

		System.out.println("client stop");
	}

	/**
	 * Reads one request into buf, however the stream splits or joins requests: the 40-byte header,
	 * then the data (its size at 20) and the 4 CRC bytes when they fit in buf. Returns the bytes
	 * read, -1 when the stream ends before a whole header.
	 */
	int readRequest() throws IOException
	{
		if( readInto(0, 40) < 40 )
			return -1;
		int size = Tool.getInt(buf, 20, 4);
		// A negative or oversized length (more than 4080) keeps only the header, so the handlers
		// see a 40-byte message; a size of 100 reads up to offset 144, CRC included.
		if( size < 0 || size > buf.length - 44 )
			return 40;
		return readInto(40, 44 + size);
	}

	int readInto(int from, int to) throws IOException
	{
		int r;
		// read may return fewer bytes than asked, so the loop continues until the range is filled
		// or the stream ends; the returned offset is below to only in the latter case.
		while( from < to && (r = in.read(buf, from, to - from)) != -1 )
			from += r;
		return from;
	}

	public int handleGetAllDevice()
	{
		int rst ;
		rst = 350;
		
		// The byte after the header picks the list: 0 sends the live device threads, anything else
		// refreshes the log list and sends the server's logs.
		if( Tool.getInt(inMsg.msg, 40, 1) == 0)
		{
			// Locked so the device-thread collection is not changed while it is encoded.
			synchronized (server.deviceThreads) {
				outMsgBytes = cmd.createGetAllDevice(inMsg, server.deviceThreads);
			}
		}
		else
		{
			server.initLogList(null);	
			outMsgBytes = cmd.createGetAllDevice(inMsg, server.allLogs);
		}
		return rst;
	}

	public int handleGetDevicePage()
	{
		int rst ;
		rst = 350;

		// Request data: a 4-byte log UID at 40, then one command byte and one sub-command byte.
		int logUid = Tool.getInt(inMsg.msg, 40, 4); 
		int command = Tool.getInt(inMsg.msg, 44, 1);
		int subCommand = Tool.getInt(inMsg.msg, 45, 1);
		
		DeviceHandler devH = server.getDeviceThreadByUID(logUid);
		if( devH == null ) 
		{
			return 349;
		}
		
		devH.device.getPageSize(command, subCommand);
		
		EIObject obj = null;
		try 
		{
			// The page getter is looked up by name on Device: command 3 with sub-command 1 calls
			// getPage31 with no arguments.
			String methodName = "getPage"+command+subCommand;
			Class dev = Device.class;
			Method method = dev.getMethod(methodName, null);
			obj = (EIObject)method.invoke(devH.device, null);
			System.out.println("handleGetDevicePage "+command+subCommand+", "+obj);
			if( obj == null ) 
				return 354;
		} 
		catch (Exception e)  
		{
			// A missing getter, a failed call or a result that is not an EIObject all give 357.
			return 357;
		}
		
		outMsgBytes = cmd.createGetDevicePage(inMsg,devH, obj.source);
		return rst;
	}	
	
	public int handleGetEvtLogSize()
	{
		int rst ;
		rst = 350;

		int logUid = Tool.getInt(inMsg.msg, 40, 4); 

		// Refreshes the server's log list first so that a log added since the last request can be
		// found.
		server.initLogList(null);
		if (!server.hasLogUID(logUid)) 
			return 349;
		
		int size = server.getLogSize(logUid);
		outMsgBytes = cmd.createGetEvtLogSize(inMsg,logUid,size);

		return rst;
	}
	
	public int handleGetEvtLog()
	{
		int rst ;
		rst = 350;
		int logUid = Tool.getInt(inMsg.msg, 40, 4); 
		server.initLogList(null);
		if( !server.hasLogUID(logUid) ) 
		{ 
			return 349;
		}
		
		// Number of records to return, read from the 4 bytes after the UID.
		int count = Tool.getInt(inMsg.msg, 44, 4);
		if (count == 0) // a count of 0 is treated as one record
			count = 1;
		// The filter passed to the log reader is the request's output-size header field.
		int filter = inMsg.getValue( inMsg.FD_OUTPUTSIZE);
		
		outMsgBytes = cmd.createGetEventLog(inMsg,server.getLogByte(logUid, count,filter),count,logUid);
		return rst;
	}

	public int handleGetEvtRecord()
	{
		int rst ;
		rst = 350;

		int logUid = Tool.getInt(inMsg.msg, 40, 4); 
		server.initLogList(null);
		if( !server.hasLogUID(logUid) ) 
		{ 
			return 349;
		}
		// Index of the single event asked for, read after the log UID.
		int evtIndex = Tool.getInt(inMsg.msg, 44, 4);
		int filter = inMsg.getValue( inMsg.FD_OUTPUTSIZE );
		DeviceHandler devH = server.getDeviceThreadByUID(logUid);
		byte[] targetEvt = null;
		try
		{
			// The event is read through the device's agent; any exception in these steps gives
			// 355, and run then builds the reply from that code.
			targetEvt = devH.device.getAgent().getEventByte(evtIndex, filter, devH.device.deviceID);
			targetEvt = Tool.shiftByte(targetEvt, 48);
			outMsgBytes = cmd.createGetEventLog(inMsg,targetEvt,evtIndex,logUid);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			rst = 355;
		}
		return rst;
	}
	
	public int handleAddPrimary( )
	{
		int rst ;
		rst = 350;
		// Both add requests need a user who has authenticated on this connection; otherwise 370 is
		// returned.
		if( !isAuthenticated() )
			return 370;
		
		String priIP = Tool.getIPString(inMsg.msg, 40);
		// The port is read from the 2 bytes at 44, right after the address field.
		int priPort = Tool.getInt(inMsg.msg, 44, 2);

		// The job is added on the server first; the configuration file is rewritten only when a
		// configuration handler exists and addAgentIP returns true.
		server.addJob(priIP, priPort);
		if( NpcMain.cfgHandler() != null && NpcMain.cfgHandler().addAgentIP(priIP))
			server.mainObj.saveCfg2BinFile();
		outMsgBytes = cmd.createMsg(inMsg, 350);
		return rst;
	} 
	
	public int handleAddProxy()
	{
		int rst ;
		rst = 350;
		if( !isAuthenticated() )
			return 370;

		String proxyIP = Tool.getIPString(inMsg.msg, 40);
		server.addProxy(proxyIP);
		outMsgBytes = cmd.createMsg(inMsg, 350);
		return rst;
	}
	
	/** Whether this client has authenticated (85) as any user. */
	boolean isAuthenticated()
	{
		// Any one set flag is enough, so a user who authenticated under any slot may add agents
		// and proxies.
		for(int i=0;i<hasAuthenticate.length;i++)
			if( hasAuthenticate[i] )
				return true;
		return false;
	}

	public int handleGetAuthenticateKey()
	{
		int rst ;
		rst = 350;

        // The user index in the byte at 44 selects the password slot; the password is pwdLen bytes
        // starting at 52, decoded with the platform default charset.
        int uid = Tool.getInt(inMsg.msg, 44, 1);
		int pwdLen = inMsg.getValue( inMsg.FD_PWDLEN);
		byte[] pwdB = new byte[pwdLen];
		if (pwdLen != 0)
			System.arraycopy(inMsg.msg, 52, pwdB, 0, pwdLen);
		String pwd = new String(pwdB);
		System.out.println("rec pwd, length "+pwdLen);
		// A wrong password returns 345 and leaves every flag unchanged.
		if( !server.checkPWD(pwd, uid) )
			return 345;
        hasAuthenticate[uid] = true;
		byte[] cID = socket.getInetAddress().getAddress();
		// The challenge is the first 4 bytes of the client's address read as one number, then
		// encrypted with the server's RSA key.
		BigInteger chall = new BigInteger(String.valueOf(Tool.getLong(cID, 0, 4)));
		chall = server.rsa.encrypt(chall);
		// toByteArray gives big-endian two's-complement bytes, possibly with a leading zero sign
		// byte, so after the reversal below the key is sent least significant byte first.
		byte[] temp = chall.toByteArray();
		// reverse the byte order of the encrypted challenge
		byte[] eKey = new byte[temp.length];
		for (int i = 0; i < eKey.length; i++)
			eKey[i] = temp[eKey.length - i - 1];
		outMsgBytes = cmd.createGetAuthenticateKey(inMsg, eKey);
		return rst;
	}
	
	public int handleSetPassword()
	{
		int rst ;
		rst = 350;

        int uid = Tool.getInt(inMsg.msg, 44, 1);
		int pwdLen = inMsg.getValue( inMsg.FD_PWDLEN);
        // Only a user who authenticated on this connection may replace that slot's password; an
        // index past the flag array also gets 370.
        if( uid >= hasAuthenticate.length || !hasAuthenticate[uid] )
            return 370;
		
		byte[] pwdB = new byte[pwdLen];
		if (pwdLen != 0)
			System.arraycopy(inMsg.msg, 52, pwdB, 0, pwdLen);
		String pwd = new String(pwdB);
		System.out.println("rec pwd, length "+pwdLen);
		
		// The new password replaces the server's slot in memory; nothing here writes it to the
		// configuration file.
		server.password[uid] = pwd;
		outMsgBytes = cmd.createMsg(inMsg, 350);
		
		return rst;
	}
	
	/**
	 * Builds an error summary for each live device by checking its disks, logical drives,
	 * redundant module, SAFTE units and event log; each finding becomes a key and count in a
	 * per-device map, and the reply size grows with each one.
	 */
	public int handleGetDeviceErrInfo()
	{
		int rst = 350;	
		HashMap eList = new HashMap();
		// The reply size starts at 8 bytes; each device adds 32 plus the lengths of its model and
		// controller names, and each error key adds 4.
		int totalSize = 8;
		server.initLogList(null);
		// The whole scan runs with the server's uid set locked, so other threads that lock it wait
		// until every device has been checked.
		synchronized( server.uids ) 
		{
			Iterator it = server.uids.iterator();
			while( it.hasNext() )
			{
	 			String info[] = null;
	 			String ip ;
	 			int uid ;
				try 
				{
	 				// Each entry is an address and a UID separated by a space; an entry that does
	 				// not split and parse that way is skipped.
	 				info = ((String)it.next()).split(" ");
					ip = info[0];
					uid = new Integer(info[1]).intValue();
				 
				}
				catch( Exception e) 
				{
					e.printStackTrace();
					continue;
				}
	 			DeviceHandler devH = server.getDeviceThread( ip, uid );
				// UID 0 is never reported, and neither is a handler whose job no longer exists.
				if( devH != null && uid!=0 && devH.isJobExist() ) 
	 			{
	 				totalSize += (32 + devH.device.getModelName().getBytes().length+ devH.device.getControllerName().getBytes().length);
	 				HashMap list = new HashMap();
	 				
	 				//check if disk has error
	 				System.out.println("---check disk "+devH.ip+" reqId "+ Tool.getInt(inMsg.msg, 12, 4));
	 				int errval = 0;
			 		ArrayList disks = devH.device.dataManager.getEIObjects(DataManager.DISK);
			 		for(int i=0; disks != null && i<disks.size() ;i++)
			 		{
			 			Disk d = (Disk)disks.get(i);
			 			// A disk counts only when its status is outside 128 to 142 and it is not
			 			// good; status 130 never counts.
			 			if ( (d.getDriveStatus() < 128 || d.getDriveStatus() > 142) && d.isGood()==false)
			 				++errval;
			 		}
			 		if( errval > 0 ) 
			 		{		 			
				 		list.put(new Integer(202), new Integer(errval));
				 		totalSize += 4;
			 		}
	 				//check if LD has error
			 		System.out.println("---check ld "+devH.ip);
			 		errval = 0;
			 		ArrayList lds = devH.device.dataManager.getEIObjects(DataManager.LOGICAL_DRIVE);
			 		for(int i=0; lds != null && i<lds.size() ;i++)
			 		{
			 			LogicalDrive l = (LogicalDrive)lds.get(i);
			 			// The low three bits of the status decide: 0x0C gives 4 and counts, 0x0B
			 			// gives 3 and does not.
			 			if( (l.getStatus() & 7) >= 4)
			 				++errval;
			 		}
			 		if( errval > 0 ) 
			 		{		 			
				 		list.put(new Integer(203), new Integer(errval));
				 		totalSize += 4;
			 		}
			 		
	 				//check if Redundant Module has error
			 		System.out.println("---check redundant "+devH.ip);
			 		boolean isFailRedundant = false;
	 				//check dual or not, if dual check status. return fail if unformal status
	 				if( devH.device.getRedundantCfg() != 0 && ( devH.device.getRedundantCfg() & 7 ) != 7) 
	 				{
	 					int redundantStatus = devH.device.getPeripheralDeviceStatus().getRedundantStatus();

	 					// Any status other than 17 or 18 reports key 208 with count 1 and marks
	 					// the module as failed for the sensor checks below.
	 					if( redundantStatus != 17 && redundantStatus != 18)
	 					{
	 						list.put(new Integer(208), new Integer(1));
	 						totalSize += 4;
	 						isFailRedundant = true;
	 					}
	 				}
	 				
	 				
	 				//check if SAFTE has error
	 				errval = 0;	
	 				System.out.println("devH.device.SAFTEDevices "+devH.device.SAFTEDevices);
	 				if( devH.device.SAFTEDevices != null) 
	 				{
	 					try {
	 					// Each SAFTE category walks every unit and copies that unit's device list
	 					// before iterating it; a count is added only after the whole walk, so an
	 					// exception during the walk drops that category from the report.
	 					Iterator itr = devH.device.SAFTEDevices.keySet().iterator();
		 		 		//check for Fan
	 					while( itr.hasNext())
	 					{
	 						SAFTEUnit c = (SAFTEUnit)itr.next();
	 						CopyOnWriteArrayList devs = new CopyOnWriteArrayList();
	 						devs.addAll((CopyOnWriteArrayList)devH.device.SAFTEDevices.get(c));
	 						Iterator ditr = devs.iterator();
	 						while( ditr.hasNext())
	 						{
	 							SAFTEDevice d = (SAFTEDevice) ditr.next();
	 					 		// Type 1 devices have their status refreshed before isFail is
	 					 		// read.
	 					 		if( d.typeCode == 1 ) 
	 					 		{
	 					 			devH.device.getDeviceStatus(d);
	 					 			if (d.isFail())
	 					 			{
	 		 		 					++errval;
	 					 			}
	 					 		}
	 						}
	 					}
	 					if( errval > 0 ) 
	 					{
	 
	 						list.put(new Integer(205), new Integer(errval));
	 
	 						totalSize += 4;
	 					}
	 					
						} catch (ConcurrentModificationException e) {
							System.out.println("ConcurrentModificationException errCnt "+errval);
							e.printStackTrace();
						} catch (Exception e) {
							System.out.println("Exception errCnt "+errval);
							e.printStackTrace();
						}
	 				
		 		 		//check Power Supply
		 		 		System.out.println("---check fan "+devH.ip);
	 				 	errval = 0;
	 					try {
		 					Iterator itr = devH.device.SAFTEDevices.keySet().iterator();		 				 	 		
			 		 		//check for Power Supply
		 					while( itr.hasNext() )
		 					{
		 						SAFTEUnit c = (SAFTEUnit)itr.next();
		 						CopyOnWriteArrayList devs = new CopyOnWriteArrayList();
		 						devs.addAll((CopyOnWriteArrayList)devH.device.SAFTEDevices.get(c));
		 				 		Iterator ditr2 = devs.iterator();
		 				 		while(ditr2.hasNext())
		 				 		{
		 				 			SAFTEDevice d2 = (SAFTEDevice) ditr2.next();
		 					 		if( d2.typeCode == 2 ) 
		 					 		{
		 					 			devH.device.getDeviceStatus(d2);
		 					 			if (d2.isFail())
		 					 			{
		 					 				++errval;
		 					 			}
		 					 		}
		 				 		}
		 					}
		 					if( errval > 0 ) 
		 					{
		 						list.put(new Integer(204), new Integer(errval));
		 						totalSize += 4;
		 					}
	 					
						} catch (ConcurrentModificationException e) {
							System.out.println("ConcurrentModificationException errCnt "+errval);
							e.printStackTrace();
						} catch (Exception e) {
							System.out.println("Exception errCnt "+errval);
							e.printStackTrace();
						}
	 				
		 		 		//check Temperature, skipped if the redundant module has failed
		 		 		System.out.println("---check temp "+devH.ip);
		 		 		errval = 0;
	 					try {
		 					Iterator itr = devH.device.SAFTEDevices.keySet().iterator();
				 	 		//check for Temperature
		 					while( itr.hasNext() )
		 					{
		 						SAFTEUnit c = (SAFTEUnit)itr.next();
		 						CopyOnWriteArrayList devs = new CopyOnWriteArrayList();
		 						devs.addAll((CopyOnWriteArrayList)devH.device.SAFTEDevices.get(c));
		 				 		Iterator ditr3 = devs.iterator();
		 				 		while(ditr3.hasNext())
		 				 		{
		 				 			SAFTEDevice d3 = (SAFTEDevice) ditr3.next();	 				 		
		 					 		if( d3.typeCode == 3 ) 
		 					 		{
		 						 		if(!isFailRedundant)
		 						 		{
		 						 			// Only sensors under units whose typeCode is 2 are
		 						 			// read; each out-of-range reading adds one to key 206.
		 						 			if( c.typeCode == 2 )
		 						 			{
		 						 				devH.device.getDeviceStatus(d3);
		 						 				TemperatureSensor sensor = (TemperatureSensor) d3;
		 						 				if( !sensor.isWithinSafeRange())
		 						 				{
		 						 					++errval;
		 						 				}
		 						 			}
		 						 		}
		 					 		}
		 				 		}
		 					}
		 					if( errval > 0 ) 
		 					{
		 						list.put(new Integer(206), new Integer(errval));
		 						totalSize += 4;
		 					}
	 					
						} catch (ConcurrentModificationException e) {
							System.out.println("ConcurrentModificationException errCnt "+errval);
							e.printStackTrace();
						} catch (Exception e) {
							System.out.println("Exception errCnt "+errval);
							e.printStackTrace();
						}
	 				
		 		 		//check Voltage, skipped if the redundant module has failed
		 		 		System.out.println("---check volt "+devH.ip);
		 		 		errval = 0;
		 		 		try {
	 				 	 	Iterator itr = devH.device.SAFTEDevices.keySet().iterator();
		 					while( itr.hasNext() )
		 					{
		 						SAFTEUnit c = (SAFTEUnit)itr.next();
		 						CopyOnWriteArrayList devs = new CopyOnWriteArrayList();
		 						devs.addAll((CopyOnWriteArrayList)devH.device.SAFTEDevices.get(c));
		 				 		Iterator ditr2 = devs.iterator();
		 				 		while(ditr2.hasNext())
		 				 		{
		 				 			SAFTEDevice d2 = (SAFTEDevice) ditr2.next();
			 				 		if( d2.typeCode == 5 ) 
			 				 		{
			 				 			if(!isFailRedundant)
			 				 			{
			 				 				// Same unit filter as the temperature check;
			 				 				// out-of-range readings are counted under key 207.
			 				 				if( c.typeCode == 2 )
			 				 				{
			 				 					devH.device.getDeviceStatus(d2);
			 				 					VoltageSensor sensor = (VoltageSensor) d2;
			 				 					if( !sensor.isWithinSafeRange())
			 				 					{
			 				 						++errval;
			 				 					}
			 				 				}
			 				 			}
			 				 		}
		 				 		}
		 					}
		 					if( errval > 0 ) 
		 					{
		 						list.put(new Integer(207), new Integer(errval));
		 						totalSize += 4;
		 					}
							} catch (ConcurrentModificationException e) {
								System.out.println("ConcurrentModificationException  errCnt"+errval);
								e.printStackTrace();
							} catch (Exception e) {
								System.out.println("Exception errCnt"+errval);
								e.printStackTrace();
							}
					 
	 						
		 		 		//check BBU, skipped if the redundant module has failed
		 		 		System.out.println("---check bbu "+devH.ip);
		 		 		errval = 0;
	 					try {
		 					Iterator itr = devH.device.SAFTEDevices.keySet().iterator();
						 	//check for bbu
		 					while( itr.hasNext() )
		 					{
		 						SAFTEUnit c = (SAFTEUnit)itr.next();
		 						CopyOnWriteArrayList devs = new CopyOnWriteArrayList();
		 						devs.addAll((CopyOnWriteArrayList)devH.device.SAFTEDevices.get(c));
		 				 		Iterator ditr2 = devs.iterator();
		 				 		while(ditr2.hasNext())
		 				 		{
		 				 			SAFTEDevice d2 = (SAFTEDevice) ditr2.next();
			 					 		if( d2.typeCode == 11) 
			 					 		{
			 						 		if(!isFailRedundant)		 					 		 
			 						 		{
			 						 			// Batteries under units with typeCode 2 count under
			 						 			// key 210 when isFail is true after the status
			 						 			// refresh.
			 						 			if( c.typeCode == 2 )
			 					 		 		{
			 					 		 			devH.device.getDeviceStatus(d2);
			 					 		 			Battery b = (Battery) d2;
			 					 		 			if( b.isFail())
			 					 		 			{

			 					 		 				++errval;
			 					 		 			}
			 					 			 		
			 					 		 		}
			 					 		 	}
			 					 		}
		 				 		}
		 					}
		 					if( errval > 0 ) 
		 					{
		 						list.put(new Integer(210), new Integer(errval));
		 						totalSize += 4;
		 					}
	 					
						} catch (ConcurrentModificationException e) {
							System.out.println("ConcurrentModificationException bbu"+errval);
							e.printStackTrace();
						} catch (Exception e) {
							System.out.println("Exception bbu"+errval);
							e.printStackTrace();
						}
	 				}
		 		 	//check Event Count
					System.out.println("check event");
					// New events are measured against lastEvtCnt: with 10 seen before and a log
					// size of 15 now, key 209 gets 5 and lastEvtCnt becomes 15.
					int evtCnt = server.getLogSize(devH.uid);
					
					
					if(lastEvtCnt < evtCnt)
					{
						list.put(new Integer(209), new Integer(evtCnt-lastEvtCnt));
						totalSize += 4;
						lastEvtCnt = evtCnt;
					}
					
		 		 	// The map is stored even when empty, so a device with no findings still
		 		 	// appears in the reply with only its header bytes.
		 		 	eList.put( devH.device, list);
	 			}
			}
		}

		outMsgBytes = cmd.createGetDeviceErrInfo(inMsg, eList, totalSize);
		return rst;
	}
	
	/**
	 * Sends the error maps each device handler already holds in errData instead of scanning the
	 * devices; the uid set is copied under its lock so the lookups below run without holding it.
	 */
	public int handleGetCollectedDeviceErrInfo()
	{
		int rst = 350;	
		HashMap eList = new HashMap();
		int totalSize = 8;
		server.initLogList(null);
		HashSet uids ;
		synchronized( server.uids ) 
		{
			uids = new HashSet(server.uids);
		}
		Iterator it = uids.iterator();
		while( it.hasNext() )
		{
 			String info[] = null;
 			String ip ;
 			int uid ;
			try 
			{
 				info = ((String)it.next()).split(" ");
 				ip = info[0];
 				uid = new Integer(info[1]).intValue();
			}
			catch( Exception e) 
			{
				e.printStackTrace();
				continue;
			}
 			DeviceHandler devH = server.getDeviceThread( ip, uid );
			if( devH != null && devH.errData != null && uid!=0 && devH.isJobExist() ) 
 			{
 				totalSize += (32 + devH.device.getModelName().getBytes().length+ devH.device.getControllerName().getBytes().length);
 				// Each error entry adds 4 bytes, the same per-key size the full scan uses.
 				Iterator it2 = devH.errData.keySet().iterator();
 				while(  it2.hasNext() )
 				{
 					it2.next();
 					totalSize += 4;
 				}
 				if( devH.errData != null )
 					eList.put(devH.device, devH.errData);
			}
		}
	
		outMsgBytes = cmd.createGetDeviceErrInfo(inMsg, eList, totalSize);
		return rst;
	}	
	
	/**
	 * Answers for a single UID; the parameter is the message run just parsed, and the bytes at 44,
	 * 45 and 48 must all be zero or the request gets 348.
	 */
	public int handleGetDeviceComponentInfo(InputMessage inMsg)
	{
		int uid = inMsg.getValue(40, 4);
		int sBus = inMsg.getValue(44, 1);
		int sID = inMsg.getValue(45, 1);
		int sUIA = inMsg.getValue(48, 1);
		//validity check
		if(sBus != 0 || sID != 0)
			return 348;
		if(sUIA != 0)
			return 348;
		
		// Stays 349 when no uid entry matches the requested UID.
		int rst = 349;	
		HashMap eList = new HashMap();
		int totalSize = 0;
		server.initLogList(null);
		HashSet uids ;
		synchronized( server.uids ) 
		{
			uids = new HashSet(server.uids);
		}
		Iterator it = uids.iterator();
		for ( ; it.hasNext() ; ){
 			String info[] = null;
 			String ip ;
 			int entryUid ;
			try 
			{
 				info = ((String)it.next()).split(" ");
 				ip = info[0];
 				entryUid = new Integer(info[1]).intValue();
			}
			catch( Exception e) 
			{
				e.printStackTrace();
				continue;
			}
			if(uid != entryUid)
				continue;
 			DeviceHandler devH = server.getDeviceThread( ip, uid );
			// The first matching entry with no handler, no component data, a UID of 0 or no job
			// ends the search with 355.
			if( devH == null || devH.componentData == null || uid==0 || !devH.isJobExist() ) 
				return 355;
			rst = 350;
			// The size is 16 plus both name lengths plus 24 plus 128 per component: a 6-byte model
			// name, a 4-byte controller name and 3 components give 16 + 6 + 4 + 24 + 384 = 434.
			totalSize = (16 + devH.device.getModelName().getBytes().length
					+ devH.device.getControllerName().getBytes().length
					+ 24 + devH.componentData.size()*128);
			// Matching entries under other addresses with the same UID rebuild the reply, so the
			// last match in set order is the one sent.
			outMsgBytes = cmd.createGetDeviceComponentInfo(inMsg, devH, totalSize);
		}
	
		return rst;
	}
	
	/**
	 * Errors while closing are only logged, so close can follow a failed stream without throwing.
	 */
	public void close() { try{socket.close();}catch(IOException ex){System.out.println("client handler close");} }
}
