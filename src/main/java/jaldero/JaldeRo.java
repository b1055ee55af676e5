/*
 * Runs a proxy service that keeps a list of agent connection jobs and a list of proxy addresses.
 * It starts one DeviceHandler thread for each device of an agent that passes its connection check,
 * and it accepts client sockets on a fixed port, handing each to a ClientHandler. The constructor
 * loads the proxy list from its file, builds the two Swing table models, starts the accept loop,
 * and starts a refresh thread and a proxy sync thread; close stops them and every handler. The
 * refresh thread retries failed or inband jobs every 30 seconds and, when any device handler asks
 * for its error data to be resent, builds binary device error reports and sends them through the
 * main object. Handlers are found by walking the deviceThreads group, and the uids set of "ip uid"
 * strings keeps a second handler from being made for one device.
 */
package jaldero;

import autoraidclass.Agent;
import autoraidclass.Device;
import autoraidclass.concurrent.ConcurrentHashMap;
import autoraidclass.event.Event;

import com.quadefen.Jnpc.NpcMain;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

import tool.Tool;

public class JaldeRo extends Thread{
	static Logger log = Logger.getLogger("jnpc_log"); 

	
	static final int LISTEN_PORT = 58699;
	static final String LOGPATH="proxy/log";
	
	/**
	 * Every DeviceHandler and ClientHandler joins one of these groups; close and the
	 * getDeviceThread lookups find handlers only by enumerating them.
	 */
	public ThreadGroup clientThreads = new ThreadGroup("Clients");
	public ThreadGroup deviceThreads = new ThreadGroup("Devices");
	
	/**
	 * Both lists are synchronized wrappers, but iterating them still needs a synchronized block on
	 * the list itself, which the loops below take.
	 */
	public List allJobs = Collections.synchronizedList(new ArrayList());
	public List allProxys = Collections.synchronizedList(new ArrayList());
	/**
	 * Not synchronized; initLogList clears and refills it, and getLogNameByUID and hasLogUID scan
	 * it linearly.
	 */
	public ArrayList allLogs = new ArrayList();

	JobTableModel jobModel; 
	ProxyTableModel proxyModel;
	
	
	RefreshThread refreshT;
	ProxySyncThread syncT;
	
	final String listFile = "agent.txt";
	final String proxyFile = "proxy.txt";
	
	static String ip;
	ServerSocket server;
	
	NpcMain mainObj;

	/**
	 * Holds "agentIP uid" strings, with the IP cut at the first '%', for each device a handler was
	 * created for; this class adds entries but never removes them.
	 */
	Set uids = Collections.synchronizedSet(new HashSet());
	/**
	 * Maps an agent key string to the time of its last logged event; removeDevLogEvent treats the
	 * text before the first space as the agent IP.
	 */
	Map devEvtIdx = Collections.synchronizedMap(new HashMap()); 
		
	String[] password= {"root", "maintainer" };
	
	public RSA rsa = new RSA();
	
	/**
	 * Shared with RefreshThread, which resets it at the start of each cycle and ORs in each job's
	 * error-resend flag.
	 */
	boolean isDeviceErrorModified = false;
	
	/**
	 * Each line that is not blank and does not start with // contributes its first
	 * whitespace-separated token as one IPEntry; a missing file is created empty, so a first run
	 * gives an empty list.
	 */
	public void initProxy(){
		try {
			if(!new File(proxyFile).exists()){
				new File(proxyFile).createNewFile();
			}
			BufferedReader reader = new BufferedReader(new FileReader(proxyFile));
			String temp = null;
			StringTokenizer tokenizer;
			
			while((temp = reader.readLine() )!= null){
				temp = temp.trim();
				if(temp.startsWith("//") || temp.length() == 0)
					continue;
				tokenizer = new StringTokenizer(temp);
				String ip =tokenizer .nextToken().trim();
				allProxys.add(new IPEntry(ip));
			}
			
			reader.close();
			
			System.out.println(allProxys );
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	public boolean checkPWD(String pwd, int uid){
		// A uid at or past the array length is rejected before indexing; a negative uid still
		// reaches the array access and throws.
		if( uid >= password.length ) return false;
		return password[ uid ].equals( pwd );	
	}
	
	/**
	 * Background loop that sleeps 30 s, then gathers jobs that failed their check or whose agent
	 * is inband, retries them through refresh(List), and sends error reports if any handler asked
	 * for a resend.
	 */
	class RefreshThread extends Thread{
		int time = 30*1000;
		public void run(){
			try {

				while(!Thread.currentThread().isInterrupted()){
					Thread.sleep(time);
					
					ArrayList tmpJobList = new ArrayList();
					// Each job's error-resend flag is folded into isDeviceErrorModified and then
					// cleared, so one request produces one report round.
					synchronized(allJobs){
						isDeviceErrorModified = false;
						for(Iterator iter = allJobs.iterator();iter.hasNext();){
							ConnectJob tmp = (ConnectJob)iter.next();
							if(tmp.pass == false || (tmp.agent!=null && tmp.agent.inband)  ){
								tmpJobList.add(tmp);
							}
							
							isDeviceErrorModified = isDeviceErrorModified|getJobResendErrorDataFlag(tmp);
							setJobResendErrorDataFlag(tmp, false);
						}
					}
					// refresh blocks until every gathered job has finished its check, so the next
					// 30 s sleep starts only after the retries are done.
					refresh(tmpJobList);
					if( isDeviceErrorModified ) {
						byte[] eventData = new byte[10240];
						// Two reports are built: type 0, which leaves out agents whose address
						// contains ':', and type 1, which appends each agent's raw address bytes.
						for( int i = 0; i < 2; i++ ) {
							int size = makeDeviceErrorInfoData( eventData, 0, i );
							// Header bytes 0, 1 and 4 are written again with the same values
							// makeDeviceErrorInfoData used at offset 0: marker 0, type i, and 0.
							Tool.setValue( eventData, 0, 0, 1 );
							Tool.setValue( eventData, i, 1, 1 );
							Tool.setValue( eventData, 0, 4, 1 );
							
							// Only the size bytes actually filled are sent; the rest of the
							// scratch buffer is dropped.
							byte[] notifyData = new byte[size];
							System.arraycopy( eventData, 0, notifyData, 0, size );
							// Reports go out only while auto-discovery is idle; otherwise this
							// round's report is skipped and the cleared flags are not set again.
							if( NpcMain.getAutoDiscoveryStatus() == NpcMain.AUTODISCOVERY_IDLE )
								( mainObj.getDynCfgObj() ).sendServerCustomNotifyMsg( null, 2, 1, notifyData, i );
						}
					}

				}
			} catch (InterruptedException e) {
			}
			System.out.println("Refresh offline agent thread stop");
		}
	}
	
	/**
	 * Stops the refresh and sync threads, then closes the server socket so the blocked accept in
	 * run throws and the listener ends, then closes each handler alive in both groups.
	 */
	public void close(){ 
		refreshT.interrupt();
		syncT.close();
		
		try {
			server.close();
		} catch (IOException e) {
		}
		
		// activeCount is an estimate, so enumerate may fill fewer slots; empty slots fail the
		// instanceof test and are skipped.
		Thread[] tArray = new Thread[deviceThreads.activeCount()];
		deviceThreads.enumerate(tArray);
		for(int i=0;i<tArray.length;i++){
			if(tArray[i] instanceof DeviceHandler){
				DeviceHandler dh = (DeviceHandler)tArray[i];
				dh.close();
			}
		}			
					
		Thread[] cArray = new Thread[clientThreads.activeCount()];
		clientThreads.enumerate(cArray);
		for(int i=0;i<cArray.length;i++){
			if(cArray[i] instanceof ClientHandler){
				ClientHandler th = (ClientHandler)cArray[i];
				th.close();
			}
		}			
	}
	

	/**
	 * Reads "ip:port" lines into jobs created with true, waits in checkJobs until each finishes
	 * its check, then starts device handlers for those that passed.
	 */
	public void initAgent(){
		try {
			if(!new File(listFile).exists()){
				new File(listFile).createNewFile();
			}
			BufferedReader reader = new BufferedReader(new FileReader(listFile));
			String temp = null;
			StringTokenizer tokenizer;
			String ip=null;
			int port = 0;
			while((temp = reader.readLine() )!= null){
				temp = temp.trim();
				if(temp.startsWith("//") || temp.length() == 0)
					continue;
				tokenizer = new StringTokenizer(temp,":");
				ip =tokenizer .nextToken().trim();
				temp = tokenizer.nextToken().trim();
				// A line without a ':' or with a non-numeric port throws a runtime exception here,
				// which is not an IOException and so leaves initAgent.
				port = Integer.parseInt(temp);
				allJobs.add(new ConnectJob(ip,port,true));
			}			
			reader.close();
			ArrayList list = checkJobs(allJobs);
			System.out.println(list);
			createDeviceThreads(list);
		} catch (IOException e) {
			e.printStackTrace();			
		}
	}
	
	/**
	 * Rows are copied from allJobs at this point; later changes appear only after
	 * fireTableDataChanged rebuilds them.
	 */
	public void initJobModel() {
		jobModel = new JobTableModel();
		String header[]={"IP Address","Port","Use SSL","Number of Device(s)","Status"};
		jobModel.setDataVector(allJobs,header);
	}

	public void initProxyModel() {
		proxyModel = new ProxyTableModel();
		String header[]={"IP Address","Status"};
		proxyModel.setDataVector(allProxys,header);	
	}
	
	/**
	 * With null metaData, rebuilds allLogs from LOGPATH/<agent dir>/<uid>.<ext>; with a list,
	 * deletes every agent directory whose name is not in it and leaves allLogs empty. A missing
	 * LOGPATH also leaves it empty.
	 */
	public void initLogList(ArrayList metaData){
		allLogs.clear();
		File dir=new File(LOGPATH);
		
		if(!dir.exists()) return;
		File[] logfiles=dir.listFiles();
		if(metaData==null){
			for(int i=0;i<logfiles.length;i++){
				if(logfiles[i].isDirectory()){
					String ipPathName=logfiles[i].getName();
					File[] subLogFiles=logfiles[i].listFiles();
					for(int j=0;j<subLogFiles.length;j++){
						String logName=subLogFiles[j].getName();
						try{
							// The uid is the file name up to the first '.', so "12.log" gives 12;
							// a name without '.' or with a non-numeric prefix throws and is
							// skipped.
							LogName logNameObj=new LogName(ipPathName,Integer.parseInt(logName.substring(0,logName.indexOf('.'))));
							allLogs.add(logNameObj);
						}
						catch(Exception e){
						}
					}
				}
			}
		}
		else{
			for(int k=0;k<logfiles.length;k++){
				if(logfiles[k].isDirectory()){
					if(!metaData.contains(logfiles[k].getName())){
						// Files are deleted before the directory because File.delete does not
						// remove a non-empty directory; a subdirectory inside would keep it in
						// place.
						File[] dirFiles=logfiles[k].listFiles();
						for(int j=0;j<dirFiles.length;j++){
							dirFiles[j].delete();
						}
						logfiles[k].delete();
					}
				}
			}
		}
	}
	
	// Each record on disk is 160 bytes; only the first 152 bytes of each are returned.
	public byte[] getLogByte(int uid, int start,int length){
		// length is the caller's byte budget; after the cap, 8 bytes are set aside and the rest is
		// divided by EVTSIZE to get how many events fit.
		if(length>4052) length=4052;
		int recordSize = DeviceHandler.EVTSAVESIZE;
		int maxLogCount=getLogSize(uid);
		int maxValidIdx=start+(length-8)/DeviceHandler.EVTSIZE-1;
		
		// Record indices are 1-based and inclusive. Example: start 1, a budget fitting 26 events
		// and 10 records on disk give maxValidIdx 26, past maxLogCount, so logCount is 10 - 1 + 1
		// = 10; start 11 with 10 records gives 0.
		int logCount=0;
		if(start>maxLogCount) logCount=0;
		else if(maxValidIdx<start) logCount=0;
		else if(maxValidIdx>maxLogCount) logCount=maxLogCount-start+1;
		else logCount=maxValidIdx-start+1;
		byte[] bLog=new byte[DeviceHandler.EVTSIZE*logCount];
		byte[] event=new byte[recordSize];
		
		try {
			RandomAccessFile file =null;
			LogName logNameObj=getLogNameByUID(uid);
			// The file is found through this uid's LogName, so initLogList(null) must have listed
			// the uid before this call.
			file = new RandomAccessFile(logFile(logNameObj.ip, uid),"r");

			for(int i=0;i<logCount;i++){
				// Record n starts at (n-1) * recordSize, so the 1-based start maps to a 0-based
				// seek.
				file.seek((start+i-1)*recordSize);
				file.read(event,0,event.length);
				System.arraycopy(event, 0, bLog, i*DeviceHandler.EVTSIZE, DeviceHandler.EVTSIZE);
			}
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// On an IOException the partly filled array is still returned, with zeros in the unread
		// slots.
		return bLog;		
	}

	/**
	 * Returns the first LogName with this uid, or null; the agent directory plays no part, so
	 * equal uids under two agents resolve to whichever was listed first.
	 */
	public LogName getLogNameByUID(int uid){
		LogName r=null;
		for(Iterator iter=allLogs.iterator();iter.hasNext();){
			LogName tmp=(LogName)iter.next();
			if(tmp.uid==uid){
				r=tmp;
				break;
			}
		}
		return r;
	}
	
	/**
	 * Polls a copy of the list, sleeping 100 ms for each job still waiting, and removes jobs whose
	 * tryTime is zero or below, collecting those that passed. tryTime is not changed here, so the
	 * loop ends only once each job's check lowers it elsewhere.
	 */
	public ArrayList checkJobs(List allJobs) {
		ArrayList stack = new ArrayList(allJobs);
		ArrayList resultList = new ArrayList();
		while (stack.size()>0){
			for(Iterator iter=stack.iterator();iter.hasNext();){
				ConnectJob job=(ConnectJob)iter.next();
				if(job.tryTime<=0){
					iter.remove();
					if(job.pass){
						resultList.add(job);
					}
				}
				try {
					Thread.currentThread().sleep(100);
				} catch (Exception e) {
				}
	    	}
		}
		return resultList;
	}
	
	/**
	 * A single pass of checkJobs without sleeping; finished jobs are removed from the given list
	 * itself, so callers pass a copy or a list they own.
	 */
	public ArrayList checkJobsOnce(List allJobs) {
		ArrayList resultList = new ArrayList(); 

		for (Iterator iter = allJobs.iterator(); iter.hasNext();) {
			ConnectJob job = (ConnectJob) iter.next();
			if (job.tryTime <= 0) {
				iter.remove();
				if (job.pass) {
					resultList.add(job);
				}
			}
		}
		return resultList;
	}
	
	/**
	 * Starts one handler for each device of each passed job; a device key already in uids, or a
	 * handler constructor that throws, marks the job as not passed.
	 */
	public void createDeviceThreads(ArrayList jobs){
		for(Iterator iter=jobs.iterator();iter.hasNext();){
			ConnectJob tmp=(ConnectJob)iter.next();
			Agent agent=tmp.agent;
			for(Iterator it=agent.devices.iterator();it.hasNext();){
				Device d=(Device)it.next();
				try {
					DeviceHandler deviceHandle = null;
					// The key drops everything after '%': agent ip "fe80::1%eth0" with uid 3 gives
					// "fe80::1 3".
					String ipAndUid = tmp.agent.ip.split("%")[0] + " " + d.uid;
					if(!uids.contains(ipAndUid)){
						log.debug("new DeviceHandler "+tmp.agent.ip.split("%")[0]);
						deviceHandle = new DeviceHandler(mainObj, tmp.agent.ip.split("%")[0], agent.port, agent.useSSL,d,deviceThreads,tmp,this);
						deviceHandle.setPriority(Thread.MAX_PRIORITY);
						uids.add(ipAndUid);
					}
					else{
						log.debug("IP is exist, IP "+tmp.agent.ip.split("%")[0]);
						tmp.pass=false;
					}
				} catch (Exception e) {
					System.out.println("Device handle init error:" + tmp.agent.ip.split("%")[0] + ":" + d.uid);
					tmp.pass=false;
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Same linear scan as getLogNameByUID, reporting only whether a match exists.
	 */
	public boolean hasLogUID(int uid){
		boolean r=false;
		for(Iterator iter=allLogs.iterator();iter.hasNext();){
			LogName tmp=(LogName)iter.next();
			if(tmp.uid==uid){
				r=true;
				break;
			}
		}
		return r;
	}
	
	/**
	 * Builds LOGPATH/<agent>/<uid>.log; an address that does not resolve falls back to the text as
	 * given, colons included.
	 */
	public String logFile(String agentIP, int uid){
		
		InetAddress ip;
		try {
			ip = InetAddress.getByName( agentIP );
		} catch( UnknownHostException e ) {
			log.debug("", e);
			e.printStackTrace();
			return LOGPATH+File.separator+agentIP+File.separator+uid+".log";
		}
		byte[] addr = ip.getAddress();
		// IPv6 addresses have their colons stripped to form a valid directory name
		if( addr.length > 4 )
			return LOGPATH+File.separator+agentIP.replaceAll(":", "")+File.separator+uid+".log";
		else
			return LOGPATH+File.separator+agentIP+File.separator+uid+".log";
	}
		
	/**
	 * Counts whole stored records; integer division drops a trailing partial record, and a uid
	 * with no LogName gives 0.
	 */
	public int getLogSize(int uid) {
		int size=0;
		LogName logNameObj=getLogNameByUID(uid);
		if(logNameObj!=null){
			File file = new File(logFile(logNameObj.ip,uid));
			size=(int)(file.length()/DeviceHandler.EVTSAVESIZE);
		}
		
		return size;
	}
	
	/**
	 * Like createDeviceThreads, but skips devices that already have a live handler and does the
	 * uids check and add under the deviceThreads lock, so two callers cannot both create a handler
	 * for one device.
	 */
	public void addDeviceThreads(ArrayList jobs){
		
		DeviceHandler deviceHandle = null;
		

		for (Iterator iter = jobs.iterator(); iter.hasNext();) {
			ConnectJob job = (ConnectJob) iter.next();
			Agent agent = job.agent;
			for (Iterator it = agent.devices.iterator(); it.hasNext();) {
				Device d = (Device) it.next();
				log.debug("addDeviceThreads->"+agent.ip+":devce:"+d.uid);
				// getDeviceThread skips stopped handlers, so a device whose handler was stopped
				// reaches the uids check, which then decides whether a new handler is made.
				if(getDeviceThread(d) == null){
					try {
						synchronized (deviceThreads) {
							deviceHandle = null;
							String ipAndUid =
									job.agent.ip.split("%")[0] + " " + d.uid;
							if (!uids.contains(ipAndUid)) {
								log.debug("IN addDeviceThreads->"+agent.ip.split("%")[0] + ":devce:" + d.uid);
								deviceHandle = new DeviceHandler(mainObj,
										agent.ip.split("%")[0], agent.port,
										agent.useSSL, d, deviceThreads, job,
										this);
								log.debug("OUT addDeviceThreads->"+agent.ip.split("%")[0] + ":devce:" + d.uid);
								
								deviceHandle.setPriority(Thread.MAX_PRIORITY);
								uids.add(ipAndUid);
							} else {
								job.pass = false;
							}
						}
					} catch (Exception e) {
						job.pass = false;
					}
				}
			}
		}
	}
	
	/**
	 * Returns the first live handler whose device has the same uid and agent address, or null; an
	 * exception while checking one handler is printed and the search goes on.
	 */
	public DeviceHandler getDeviceThread(Device dev){
		Thread[] tArray = new Thread[deviceThreads.activeCount()];
		deviceThreads.enumerate(tArray);
		DeviceHandler deviceHandle=null;
		for(int i=0;i<tArray.length;i++){
			if(tArray[i] instanceof DeviceHandler){
				deviceHandle=(DeviceHandler)tArray[i];
				try {
				if(deviceHandle.isStopped()) continue;
				// Addresses are compared after convert2StandardIp so different spellings of the same
				// agent address match. Stopped handlers are skipped so a replacement can be found.
				if(deviceHandle.device!=null&&NpcMain.convert2StandardIp(dev.getAgent().ip).equals(NpcMain.convert2StandardIp(deviceHandle.device.getAgent().ip))&&dev.uid==deviceHandle.device.uid){
					return deviceHandle;
				}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}		
		return null;
	}
	
	/**
	 * Matches on uid alone, so when two agents share a uid, the first live handler in the group is
	 * returned.
	 */
	public DeviceHandler getDeviceThreadByUID(int uid){
		Thread[] tArray = new Thread[deviceThreads.activeCount()];
		deviceThreads.enumerate(tArray);
		DeviceHandler deviceHandle=null;
		
		for(int i=0;i<tArray.length;i++){
			if(tArray[i] instanceof DeviceHandler){
				deviceHandle=(DeviceHandler)tArray[i];
				if(deviceHandle.isStopped()) continue;
				if(deviceHandle.device!=null&&deviceHandle.device.uid==uid){
					return deviceHandle;
				}
			}
		}		
		return null;
	}

	/**
	 * Compares the handler's ip string exactly, without convert2StandardIp;
	 * makeDeviceErrorInfoData passes the text from uids, which is cut at '%' just as the handler's
	 * ip was.
	 */
	public DeviceHandler getDeviceThread(String ip, int uid){
		Thread[] tArray = new Thread[deviceThreads.activeCount()];
		deviceThreads.enumerate(tArray);
		DeviceHandler deviceHandle=null;
		for(int i=0;i<tArray.length;i++){
			if(tArray[i] instanceof DeviceHandler){
				deviceHandle=(DeviceHandler)tArray[i];
				if(deviceHandle.isStopped()) continue;
				if(deviceHandle.ip.compareTo(ip)==0&&deviceHandle.device!=null&&deviceHandle.device.uid==uid){
					return deviceHandle;
				}
			}
		}		
		return null;
	}

	/**
	 * Returns the new job, or null if a job for this ip already exists; the port plays no part in
	 * the match.
	 */
	public ConnectJob addJob(String ip,int port){
		boolean ipIsNew=true;
		ConnectJob newJob=null;
		synchronized(allJobs){
			for(Iterator iter=allJobs.iterator();iter.hasNext();){
				ConnectJob tmp=(ConnectJob)iter.next();
				if(tmp.ip.equals(ip)){
					ipIsNew=false;
					break;
				}
			}
		}
		if(ipIsNew){
			newJob=new ConnectJob(ip,port,false);
			allJobs.add(newJob);
		}
		return newJob;
	}
	
	/**
	 * A known address is marked alive again; a new one is added to the list and appended to the
	 * proxy file without a port.
	 */
	public void addProxy(String ip)
	{
		boolean mark = true;
		synchronized (allProxys)
		{
			
			for (Iterator iter = allProxys.iterator(); iter.hasNext();)
			{
				IPEntry tmp = (IPEntry)iter.next();
				if (tmp.ip.equals(ip))
				{
					mark = false;
					tmp.isAlive = true;
					break;
				}
			}
		}
		if (mark)
		{
			allProxys.add(new IPEntry(ip));
			addNewList(ip, -1, proxyFile);
		}
	}
	
	/**
	 * Appends at the end of the file: a port of -1 writes just the ip, any other port writes
	 * ip:port. A newline is written before the entry as well as after it, so blank lines build up,
	 * and the readers skip them.
	 */
	public void addNewList(String ip,int port,String file){
		try{
			RandomAccessFile raf = new RandomAccessFile(file,"rw");
			ByteArrayOutputStream bo = new ByteArrayOutputStream();		
			PrintWriter pw = new PrintWriter(bo);
			if(port==-1)
			{
				pw.println("\n"+ip);
			}
			else
			{
				pw.println("\n"+ip+":"+port);
			}
			pw.flush();
			raf.seek(raf.length());
			raf.write(bo.toByteArray());
			raf.close();
		} catch(IOException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Rewrites the file without the matching entries; comment and blank lines are dropped too,
	 * since only kept lines are written back.
	 */
	public void removeList(String ip,int port ,String file){
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			
			ByteArrayOutputStream bo = new ByteArrayOutputStream();		
			PrintWriter pw = new PrintWriter(bo);
			
			String temp=null;
			StringTokenizer tokenizer;
			
			while((temp = reader.readLine() )!= null){
				temp = temp.trim();
				if(temp.startsWith("//") || temp.length() == 0)
					continue;
				tokenizer = new StringTokenizer(temp,":");
				
				String lineIp =tokenizer .nextToken().trim();

				// A port of -1 means the list holds plain IP entries, each the line's first token as
				// initProxy reads it (an IPv6 address has colons of its own)
				if(port==-1)
				{
					if(!ip.equals(new StringTokenizer(temp).nextToken())){
						pw.println(temp);
					}

				}
				else
				{
					// With a real port each line must be "ip:port"; a line with no second token
					// throws NoSuchElementException, which is not caught here.
					int linePort = Integer.parseInt(tokenizer.nextToken().trim());
					if(!(ip.equals(lineIp)&&port==linePort)){
						pw.println(temp);
					}
				}
			}			
			// The reader is closed and the new content held in bo before the FileOutputStream
			// truncates the file, so the whole file is read before it is overwritten.
			reader.close();
						
			BufferedOutputStream out = new BufferedOutputStream(
					new FileOutputStream(file));
			// Closing pw flushes it into bo before its bytes are taken.
			pw.close();
			out.write(bo.toByteArray());
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Drops the job from the list, stops its device handlers and clears the job, then forgets the
	 * agent's last-event record.
	 */
	public void removeJob(ConnectJob job){
		allJobs.remove(job);
		removeDeviceThread(job);
		removeDevLogEvent(job.ip);
		log.debug("removeJob "+job.ip);
		
	}
	
	public void removeIPEntry(IPEntry entry)
	{
		allProxys.remove(entry);
		removeList(entry.ip, -1, proxyFile);
	}
	
	/**
	 * For each device with a live handler, force-closes the device, interrupts the thread and
	 * marks it stopped; a failing forceClose is ignored so the thread is still stopped. The uids
	 * entries stay, and a job with no agent is left untouched.
	 */
	public void removeDeviceThread(ConnectJob job){
		DeviceHandler deviceHandle=null;
	
		Agent agent=job.agent;
		if(agent==null) return;
			log.debug("removeDeviceThread device count:"+agent.devices.size());
			if( agent.devices.size()==0)
			{
				log.debug("Warning!!!!");
			}
			for(Iterator it=agent.devices.iterator();it.hasNext();){
				Device d=(Device)it.next();
				deviceHandle=getDeviceThread(d);
				if(deviceHandle!=null){
					try {
						deviceHandle.device.forceClose();
					} catch (Exception e) {
					}

					deviceHandle.interrupt();
					deviceHandle.setStop();
				
				}
			}
			job.clear();
			
			
	}
	
	
	/**
	 * Holds the agent's device list lock while iterating it and setting the flag on each device
	 * that has a live handler.
	 */
	public void setJobResendComponentDataFlag( ConnectJob job, boolean enable ) {
		Agent agent = job.agent;
		if( agent == null ) return;

		synchronized(agent.devices) {
			DeviceHandler deviceHandle;
			for(Iterator it = agent.devices.iterator(); it.hasNext(); ) {
				Device d = (Device)it.next();
				deviceHandle = getDeviceThread( d );
				if( deviceHandle != null )
					deviceHandle.setResendComponentDataFlag( enable );
			}
		}
	}

	public void setJobResendErrorDataFlag( ConnectJob job, boolean enable ) {
		Agent agent = job.agent;
		if( agent == null ) return;

		synchronized(agent.devices) {
			DeviceHandler deviceHandle;
			for(Iterator it = agent.devices.iterator(); it.hasNext(); ) {
				Device d = (Device)it.next();
				deviceHandle = getDeviceThread( d );
				if( deviceHandle != null )
					deviceHandle.setResendErrorDataFlag( enable );
			}
		}
	}

	/**
	 * True if any device of the job has a live handler with its error-resend flag set; devices
	 * without a handler count as false.
	 */
	public boolean getJobResendErrorDataFlag( ConnectJob job ) {
		Agent agent = job.agent;
		if( agent == null ) return false;

		synchronized(agent.devices) {
			DeviceHandler deviceHandle;
			for(Iterator it = agent.devices.iterator(); it.hasNext(); ) {
				Device d = (Device)it.next();
				deviceHandle = getDeviceThread( d );
				if( deviceHandle != null )
		        	if( deviceHandle.getResendErrorDataFlag() )
		        		return true;
			}
		}
		return false;
	}

	public ConnectJob getJobByIp(String ip){
		ConnectJob job=null;
		synchronized(allJobs){
			for(Iterator iter=allJobs.iterator();iter.hasNext();){
				ConnectJob tmp=(ConnectJob)iter.next();
				if(tmp.ip.equals(ip)){
					job=tmp;
					break;
				}

			}
		}
		return job;
	}
	


	public IPEntry getIPEntryByIp(String ip)
	{
		IPEntry entry = null;
		synchronized(allProxys){
			for(Iterator iter=allProxys.iterator();iter.hasNext();){
				IPEntry tmp=(IPEntry)iter.next();
				if(tmp.ip.equals(ip)){
					entry=tmp;
					break;
				}

			}
		}
		return entry;
	}
	/**
	 * Resets one job, waits for its check, adds handlers if it passed, and rebuilds the job table
	 * rows.
	 */
	public void refresh(ConnectJob job){
		job.reset();
		ArrayList all = new ArrayList();
		all.add(job);
		addDeviceThreads(checkJobs(all));
		jobModel.fireTableDataChanged();
	}

	/**
	 * Every job is reset first, then retried in 500 ms rounds until checkJobsOnce has emptied the
	 * list. The list passed in ends up empty.
	 */
	public void refresh(List allJobs){
		ConnectJob job;
		for(Iterator iter = allJobs.iterator();iter.hasNext();){
			job = (ConnectJob)iter.next();
			log.debug("trying offline agent ("+job.ip+")");
			job.reset();
		}
		while(allJobs.size()>0){
			addDeviceThreads(checkJobsOnce(allJobs));
			try {
				Thread.currentThread().sleep(500);
			} catch (Exception e) {
			}
	    }
	}
	
	/**
	 * Resets each job, fetched by index from allJobs, and polls a copy of the list every 500 ms
	 * until every check is done; allJobs itself keeps its entries.
	 */
	public void refreshAll(){
		ArrayList stack;
		synchronized(allJobs){
			stack=new ArrayList(allJobs);
		}
		for(int i=0;i<stack.size();i++){
			ConnectJob job=(ConnectJob)allJobs.get(i);
			job.reset();
		}
		
		while(stack.size()>0){
			addDeviceThreads(checkJobsOnce(stack));
			try {
				Thread.currentThread().sleep(500);
			} catch (Exception e) {
			}

		}		
	}
	
	/**
	 * Flags every job whose ip equals the given text so its handlers resend both component and
	 * error data; RefreshThread picks up the error flag.
	 */
	public void reSendNotify( String ip ) {
		
		log.debug("Enter reSendNotify()");
		ConnectJob cJob;
		synchronized(allJobs){
			for(Iterator iter = allJobs.iterator(); iter.hasNext(); ) {
				cJob = (ConnectJob)iter.next();
				if( cJob != null && cJob.ip.compareTo(ip) == 0) {
					log.debug("Start to set resend flag of ConnectJob....because device connect notified");
					setJobResendComponentDataFlag( cJob, true );
					setJobResendErrorDataFlag( cJob, true );
				}
			}
		}
		log.debug("Leave reSendNotify()");
}
	
	public void reSendAllNotify() {
		
	    log.debug("Enter reSendAllNotify()");
		ConnectJob cJob;
		synchronized(allJobs){
			for( Iterator iter = allJobs.iterator(); iter.hasNext(); ) {
				cJob = (ConnectJob)iter.next();
				if( cJob == null ) continue;			
				log.debug("Start to set resend flag of ConnectJob....agent "+cJob.ip);
				setJobResendComponentDataFlag( cJob, true );
				setJobResendErrorDataFlag( cJob, true );
			}
		}
		log.debug("Leave reSendAllNotify()");
    }
    
    /**
     * Returns null for an agent key with no recorded event.
     */
    public DevLogEvent getDevLogEvent(String agentIP)
    {
    	return (DevLogEvent)devEvtIdx.get(agentIP);
    }
    
    /**
     * Each call replaces the record, keeping only the event index and time of e.
     */
    public void setDevLogEvent(String agentIP, Event e)
    {
    	devEvtIdx.put(agentIP, new DevLogEvent(e));
    }
    
    /**
     * Looks for a key whose text before the first space equals agentIP; if several match, only the
     * last one seen is removed.
     */
    void removeDevLogEvent(String agentIP)
    {
    	String key = "";
    	Set set = devEvtIdx.keySet();
    	if( set != null )
	    	for( Iterator iter = set.iterator(); iter.hasNext(); ) {
	    		String sub = (String)iter.next();
	    		
	    		if( sub.split("[ ]")[0].compareTo(agentIP) == 0  )
	    		{
	    			key = sub;
	    		}
	    	}
    	// An empty key means no match was found.
    	if (key.length() != 0)
		{
			devEvtIdx.remove(key);
		}
    }
    
	/**
	 * Last-event marker for an agent: the controller event index and the event time to the second.
	 */
	class DevLogEvent
	{

		
		long evtIdx;
		Calendar cal = Calendar.getInstance();
		
		public DevLogEvent(Event e)
		{
			evtIdx = e.getControllerEvtIndex();
			// clear zeroes the milliseconds and other fields, so two events in the same second
			// compare equal; month-1 converts to Calendar's zero-based months.
			cal.clear();
			cal.set( e.evtTime.year, e.evtTime.month-1, e.evtTime.day, e.evtTime.hour, e.evtTime.minute, e.evtTime.second);
		}
		
		public long compareEvt(Event e)
		{
			return compare( new DevLogEvent(e) );
		}
		
		/**
		 * Positive when this event is later than obj, in milliseconds; the event index plays no
		 * part.
		 */
		public long compare(DevLogEvent obj)
		{
			return this.cal.getTimeInMillis()-obj.cal.getTimeInMillis();
		}
		
		/**
		 * Takes a DevLogEvent, so it overloads Object.equals rather than overriding it; code that
		 * calls equals(Object) does not reach it.
		 */
		public boolean equals(DevLogEvent obj)
		{
			return obj.cal.getTimeInMillis()==this.cal.getTimeInMillis(); 
		}
	}
	
	/**
	 * Each client gets a ClientHandler thread in clientThreads, and the 1 s sleep spaces out
	 * accepts; close() closing the socket makes accept throw, which ends the loop through the
	 * IOException branch.
	 */
	public void run() {
		try {
			server = new ServerSocket(LISTEN_PORT);
			while (!currentThread().isInterrupted()) {
				Socket s = server.accept();
				new ClientHandler(s, this, clientThreads).start();
				currentThread().sleep(1000);
			}
		} catch (IOException e) {
			System.out.println("Proxy Agent IO Error and Stop");
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
			System.out.println("Proxy Agent Interrupted");
		}
	}
	

	/**
	 * A failed local-host lookup leaves the static ip as it was; the listener starts before
	 * refreshT and syncT exist, so close must not run until the constructor returns.
	 */
	public JaldeRo(NpcMain  nm) {
		try {
			ip = InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
		}

		mainObj = nm;
		initProxy();
		initJobModel();
		initProxyModel();
		start();
		refreshT = new RefreshThread();
		refreshT.start();
		syncT = new ProxySyncThread(this);
		new Thread(syncT, "ProxySync").start();
	}
	
	/**
	 * Starts no threads and loads nothing, leaving refreshT, syncT, server and mainObj null.
	 */
	public JaldeRo(){
		
	}
	// Layout: 8-byte header, then an 8-byte index entry per device, then the device records.
	public int makeDeviceErrorInfoData( byte [] Data, int offset, int Type )
	{
		// Maps each reported Device to its handler's errData, read below as a ConcurrentHashMap
		// from error id to count.
		HashMap deviceAboutMap = new HashMap();
		
		int Marker = 0;
		
		int NumOfDeviceInfo = 0;
		int RelOffset = 0;
		
		// Refreshes allLogs from disk before the report is built.
		initLogList( null );
	
		
		Set set;
		synchronized (uids)
		{
			set = new HashSet(uids);
		}
		
		String agentIP=null;
		int deviceID=0;
		for( Iterator iter = set.iterator(); iter.hasNext(); ) {
			try
			{
				String s=(String)iter.next();
				
				String tmp[]=s.split(" ");
				agentIP=tmp[0];
				deviceID=new Integer(tmp[1]).intValue();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				continue;
			}
			DeviceHandler deviceThread = getDeviceThread( agentIP, deviceID );
			// Devices with uid 0, with no live handler, with no error data or whose job is gone
			// are left out.
			if( ( deviceThread != null ) && ( deviceThread.errData != null )&&(deviceID!=0)&&(deviceThread.isJobExist()) ) {
				Device device = deviceThread.device;

				Set tmpSet = deviceThread.errData.keySet();
				for(Iterator tmpIterator = tmpSet.iterator(); tmpIterator.hasNext(); ) {
					Integer errorCode = (Integer) tmpIterator.next();
					errorCode.intValue();
				}
				if( deviceThread.errData != null ) {
					deviceAboutMap.put( device, deviceThread.errData );
				}
			}
		}

		
        // The count and the first RelOffset include every gathered device, even ones the type 0
        // report skips below.
        NumOfDeviceInfo = deviceAboutMap.size();

        // Header at offset: byte 0 marker (0), byte 1 report type, byte 4 zero, bytes 6-7 device
        // count; Tool.setValue takes the value, the position and the byte length.
        Tool.setValue( Data, Marker, offset, 1 );
        Tool.setValue( Data, Type, offset + 1, 1 );
        Tool.setValue( Data, 0, offset + 4, 1 );
        Tool.setValue( Data, NumOfDeviceInfo, offset + 6, 2 );

        // Records start right after the index: for example, 2 devices give 8 + 2 * 8 = 24.
        RelOffset = 8 + deviceAboutMap.size() * 8;
        
        
        int i_cnt = 0;
        for( Iterator iterator = deviceAboutMap.keySet().iterator(); iterator.hasNext(); ) {
        	try
        	{
	        	// A device skipped by the check below leaves the loop through continue, which
	        	// bypasses i_cnt++, so the next device reuses its index slot.
	        	Device device = (Device)iterator.next();
	        	
	            // IPv6 agents are left out of the IPv4 report
	            if( ( device.getAgent().ip.indexOf( ':' ) != -1 ) && ( Type == 0 ) )
	            	continue;
	        	ConcurrentHashMap map = (ConcurrentHashMap)deviceAboutMap.get( device );
	        	int errCount = map.size();
	        	int ipSize = 18;
	        	if( Type == 1 )	{
	        		ipSize = 18;
	        	} else {
	        		ipSize = 0;
	        	}
	        	String modelName = device.getPage18().getModelName();
	        	String firmwareVer = device.getPage18().getControllerName();

	        	// Record layout from RelOffset: 0 deviceID (4), 4 IPv4 (4), 8 port (4), 12 SSL
	        	// (1), 14 model length (2), 16 model offset (2), 20 firmware offset (2), 22 error
	        	// count (1), 28 firmware length (2), error entries from 24, and for type 1 an
	        	// 18-byte address block, then the texts. Example: 3 errors, "AB" and "X1" give 8 +
	        	// 16 + 12 + 2 + 2 = 40.
	        	int DeviceInfoSize = 8 + 16 + 4 * errCount + modelName.getBytes().length + firmwareVer.getBytes().length;
	
	        	// Index entry i at offset + 8 + i * 8: device UID (4 bytes), record size at +4
	        	// (2), record start at +6 (2).
	        	Tool.setValue( Data, device.getPage18().getUID(), offset + 8 + i_cnt * 8, 4 );
	        	Tool.setValue( Data, RelOffset, offset + 8 + 6 + i_cnt * 8, 2 );
	        	
	            Tool.setValue( Data, device.deviceID, RelOffset + offset, 4 );
	            
	        	// Only an address with no ':' after convert2StandardIp gets the 4-byte IPv4 field;
	        	// otherwise those bytes keep whatever the buffer held.
	        	if( NpcMain.convert2StandardIp( device.getAgent().ip ).indexOf( ':' ) == -1 ) {
	        		Tool.setValue( Data, Tool.getIpByte( NpcMain.convert2StandardIp( device.getAgent().ip ) ), RelOffset + offset + 4, 4 );
	        	}
	        	
	        	Tool.setValue( Data, device.getAgent().port, RelOffset + offset + 8, 4 );
	        	Tool.setValue( Data, device.getAgent().useSSL ? 1 : 0, RelOffset + offset + 12, 1 );
	        	Tool.setValue( Data, modelName.length(), RelOffset + offset + 14, 2 );
	        	Tool.setValue( Data, RelOffset + 8 + 16 + 4 * errCount + ipSize, RelOffset + offset + 16, 2 );
	        	// Model bytes go after the error entries and the ipSize gap; writing past the end
	        	// of Data is printed and the record continues.
	        	if(modelName.length() > 0)
	        	{
	        		try{
	        			Tool.setValue( Data, modelName.getBytes(), RelOffset + offset + 8 + 16 + 4 * errCount + ipSize, modelName.length() );
	        		}
	        		catch (java.lang.ArrayIndexOutOfBoundsException err)
	        		{
	        			err.printStackTrace();
	        		}
	        	}
	        	Tool.setValue( Data, firmwareVer.length(), RelOffset + offset + 8 + 20, 2 );
	        	Tool.setValue( Data, RelOffset + 8 + 16 + 4 * errCount + ipSize + modelName.length(), RelOffset + offset + 8 + 12, 2 );
	        	if(firmwareVer.length() > 0)
	        		Tool.setValue( Data, firmwareVer.getBytes(), RelOffset + offset + 8 + 16 + 4 * errCount + ipSize + modelName.length(), firmwareVer.length() );
	        	Tool.setValue( Data, errCount, RelOffset + offset + 8 + 14, 1 );
	        	
	            int intCnt = 0;
	            for( Iterator iter2 = map.keySet().iterator(); iter2.hasNext(); ) {
	            	Integer ErrorID = (Integer)iter2.next();
	            	int ErrorCount  = ( (Integer)map.get( ErrorID ) ).intValue();
	             	// Each entry holds the error id in 1 byte and its count in the 2 bytes at +2.
	             	Tool.setValue( Data, ErrorID.intValue(), RelOffset + offset + 8 + 16 + intCnt * 4, 1 );
	             	Tool.setValue( Data, ErrorCount, RelOffset + offset + 8 + 16 + intCnt * 4 + 2, 2 );
	             	intCnt++;
	            }
	            
	            // Type 1 appends the address byte count in 1 byte and the raw address (4 or 16
	            // bytes) from +2, inside the 18 bytes counted as ipSize.
	            if( Type == 1 ) {
	    	        InetAddress address = null;
					try	{
						address = InetAddress.getByName(device.getAgent().ip);
					} catch (Exception e) {	log.debug("", e); }
	
	             	Tool.setValue( Data, address.getAddress().length, RelOffset + offset + 8 + 16 + intCnt * 4, 1 );
	             	Tool.setValue( Data, address.getAddress(), RelOffset + offset + 8 + 16 + intCnt * 4 + 2, address.getAddress().length );
	        		DeviceInfoSize += 18;
	            }
	            
	            // The size is written last because the type 1 block adds its 18 bytes only here;
	            // RelOffset then moves past this record, so its final value is the total length
	            // when offset is 0.
	            Tool.setValue( Data, DeviceInfoSize, offset + 8 + 4 + i_cnt * 8, 2 );
	            RelOffset = RelOffset + DeviceInfoSize;	
        	}
        	catch( Exception e)
        	{
        		e.printStackTrace();
        		// A failure clears this device's 8-byte index entry and leaves RelOffset
        		// unchanged, so the next record overwrites the partial one.
        		Tool.setValue( Data, 0, offset + 8 + i_cnt * 8, 8 );
        	}
        	i_cnt++;
        }
		return RelOffset;
	}

	/**
	 * Read-only table over allJobs in which each row is a job's toTableVector, copied when the
	 * model is set or refreshed.
	 */
	class JobTableModel extends DefaultTableModel {
		
		public void setDataVector(List allJobs,Object[] header){
			Vector columnIdentifiers=new Vector();
			for(int i=0;i<header.length;i++){
				columnIdentifiers.add(header[i]);
			}
			Vector allLines=new Vector();
			synchronized(allJobs){
				ConnectJob job;
				for(Iterator iter=allJobs.iterator();iter.hasNext();){
					job = (ConnectJob)iter.next();
					allLines.add(job.toTableVector());
				}
			}
			setDataVector(allLines, columnIdentifiers);
		}
		
		public void fireTableDataChanged(){
			Vector allLines=new Vector();
			synchronized(allJobs){
				ConnectJob job;
				for(Iterator iter=allJobs.iterator();iter.hasNext();){
					job = (ConnectJob)iter.next();
					allLines.add(job.toTableVector());
				}
			}
			// The row vector is replaced outright from the live list, then listeners are told that
			// all data changed.
			dataVector=allLines;
			super.fireTableDataChanged();
		}
		
	    public boolean isCellEditable(int row,int col){
	    	return false;
	    }
		
	}
	
	class ProxyTableModel extends DefaultTableModel
	{
		/**
		 * The List parameter is not read; rows always come from allProxys.
		 */
		public void setDataVector(List allJobs, Object[] header)
		{
			Vector columnIdentifiers = new Vector();
			for (int i = 0; i < header.length; i++)
			{
				columnIdentifiers.add(header[i]);
			}
			Vector allLines = new Vector();
			synchronized (allProxys)
			{
				IPEntry entry;
				for (Iterator iter = allProxys.iterator(); iter.hasNext();)
				{
					entry = (IPEntry) iter.next();
					allLines.add(entry.toTableVector());
				}
			}
			setDataVector(allLines, columnIdentifiers);
		}

		public void fireTableDataChanged()
		{
			Vector allLines = new Vector();
			synchronized (allProxys)
			{
				IPEntry entry;
				for (Iterator iter = allProxys.iterator(); iter.hasNext();)
				{
					entry = (IPEntry) iter.next();
					allLines.add(entry.toTableVector());
				}
			}
			dataVector = allLines;
			super.fireTableDataChanged();
		}

		public boolean isCellEditable(int row, int col)
		{
			return false;
		}
	}

}
