/*
 * Sends each queued event as a text message to every configured recipient over two paths at once:
 * an ONC RPC rwall call whose port is found through the portmapper on UDP 111, and a NetBIOS path
 * that asks the recipient for its workstation name on UDP 137 and then sends SMB message requests
 * over TCP 139. initialize binds the shared UDP socket and starts the loop in run, which passes
 * each event object to BroadcastGenerate; that method filters recipients by severity, creates a
 * WindowsMessenger and starts one RPC thread per recipient. The RPC threads share both XDR
 * buffers, their cursors, m_uiXid, wPort and m_sock, and take turns by locking m_bSendBuf. Each
 * call builds the header with BuildCallDataHead before its parameters, then runs DoRpcTransaction
 * and DecodeReply before the buffers are reused.
 */
package com.quadefen.Jnpc.utl;

import autoraidclass.Device;

import com.quadefen.Jnpc.Event.EventBase;
import com.quadefen.Jnpc.Event.EventObj;
import com.quadefen.Jnpc.NpcMain;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import tool.Ipv6Tool;
import tool.Tool;

public class Broadcast extends ServiceBase {
  /*RPC defines */
  int RPC_TYPE_CALL = 0;
  int RPC_MSG_VERS = 2;
  /*portmap defines*/
  int PORTMAP_PROG = 100000;
  int PORTMAP_PROG_VER = 2;
  int PORTMAP_PROC_GETPORT = 3;
  int PORTMAP_PORT = 111;
  /*rwall defines*/
  int WALL_PROG = 100008;
  int WALL_PROG_VER = 1;
  int WALL_PROC = 2;
  int IPPROTO_UDP = 17;

  /**
   * Port range for m_sock; initialize tries 1023 first and steps down to 600.
   */
  int PRIVILEGE_PORT_END = 1023;
  int PRIVILEGE_PORT_START  = 600;
  /**
   * Seconds: the whole retry window of one RPC transaction, and the wait of a single receive.
   */
  int DEF_TRANS_TIME_OUT = 60;
  int DEF_RECV_TIME_OUT = 5;
  /*internal used defines*/
  int ACT_GET_RESULT_PORTMAP = 0;
  int ACT_GET_RESULT_VOID = 1;
  /**
   * Local host name in upper case, or ROOTAGENT if the lookup throws; sent as the originator name
   * on the NetBIOS path.
   */
  String host;

  DatagramSocket m_sock = null;
  int m_nPort = 0;
  /**
   * rwall server port from the last GETPORT reply; a reply of 0 means the program isn't
   * registered.
   */
  int wPort = 0;
  boolean m_bUpdate = false;
  int m_maxReceiver;
  int m_srvSeverity;
  /**
   * RPC transaction id, kept between 0x40000000 and 0x5FFFFFFF by BuildCallDataHead.
   */
  int m_uiXid = 0;
  String m_strKey,m_strValue;
  byte[] m_bSendBuf = new byte[4096];
  int m_sendPoint = 0;
  int m_recvPoint = 0;
  byte[] m_bRecvBuf = new byte[4096];

  public Broadcast(NpcMain npcMain,Integer modId,String modName) {
    super(npcMain, modId, modName);
    try {
    	host = InetAddress.getLocalHost().getHostName();
      	host = host.toUpperCase();
    } catch (Exception e) {
    	host = "ROOTAGENT";
    }
  }

  protected void EvtNotifyProc(Device dev,ArrayList evtList) {}

  protected int UpdateNotifyProc(String key,String newValue,String oldValue) {
    return 0;
  }

  public boolean initialize() {
    // The flag stays off until run turns it on.
    ConfigHandler.setEnabled(ConfigHandler.BROADCAST,false);
    m_srvSeverity=NpcMain.cfgHandler().LoadIntKey("BROADCAST_SEVERITY");
    getRecipAndSeverity("BROADCAST", "BROADCAST_RECIPIENT");
    /*initialize  broadcast send socket*/
    try {
      m_sock = new DatagramSocket(null);
    } catch (Exception e) {}
    /*bind socket use privilege port*/
    m_nPort = PRIVILEGE_PORT_END;
    while (m_nPort >= PRIVILEGE_PORT_START) {
      try {
        m_sock.bind(new InetSocketAddress(m_nPort));
        break;
      } catch (SocketException e) {
        m_nPort--;
      }
    }
    log.debug("Broadcast bind in port "+m_nPort);
                            
    this.start();
    return true;
  }

  public void cleanup() {
    baseCleanUp();
    // Closing m_sock makes a pending RPC receive throw, which ReadReply turns into -1.
    m_sock.close();
  }

  /**
   * Appends nData as four big-endian bytes, the XDR integer form; 100000 (0x186A0) becomes 00 01
   * 86 A0.
   */
  void XdrPutLong(int nData) {
    m_bSendBuf[m_sendPoint++] = (byte) ((nData >> 24) & 0xFF);
    m_bSendBuf[m_sendPoint++] = (byte) ((nData >> 16) & 0xFF);
    m_bSendBuf[m_sendPoint++] = (byte) ((nData >> 8) & 0xFF);
    m_bSendBuf[m_sendPoint++] = (byte) ((nData) & 0xFF);
  }

  void XdrPutBytes(byte[] ptr) {
    System.arraycopy(ptr, 0, this.m_bSendBuf, m_sendPoint, ptr.length);
    m_sendPoint += ptr.length;
  }

  /**
   * Writes nLen zero bytes, used as XDR padding after opaque data.
   */
  void XdrPutNullBytes(int nLen) {
    Arrays.fill(m_bSendBuf,m_sendPoint,m_sendPoint+nLen,(byte) 0);
    m_sendPoint += nLen;
  }

  /**
   * Reads four big-endian bytes and moves the cursor by 4; each byte is masked so a negative
   * byte's sign bits don't spill into higher positions.
   */
  int XdrGetLong() {
    return (((m_bRecvBuf[m_recvPoint++]<<24)&0xFF000000) + ((m_bRecvBuf[m_recvPoint++]<<16)&0x00FF0000) +
            ((m_bRecvBuf[m_recvPoint++]<<8)&0x0000FF00) + (m_bRecvBuf[m_recvPoint++]&0x000000FF));
  }

  /**
   * Resets m_sendPoint, so it must run before the parameter builders; writes a ten-word (40-byte)
   * call header ending with zero flavor and zero length for both credential and verifier.
   */
  void BuildCallDataHead(int nProgramID, int nVersID, int nProcedureID) {
    m_sendPoint = 0;
    // An xid of 0 (first call) or past 0x5FFFFFFF restarts the sequence at 0x40000000.
    if (m_uiXid==0 || m_uiXid>0x5FFFFFFF) {
      m_uiXid = 0x40000000;
      log.debug("Set uix = "+m_uiXid);
    }
    XdrPutLong(m_uiXid++);
    XdrPutLong(RPC_TYPE_CALL);
    XdrPutLong(RPC_MSG_VERS);
    XdrPutLong(nProgramID);
    XdrPutLong(nVersID);
    XdrPutLong(nProcedureID);
    XdrPutLong(0);
    XdrPutLong(0);
    XdrPutLong(0);
    XdrPutLong(0);
  }

  /**
   * Four words after the 40-byte header, so a GETPORT request is 56 bytes; the port word is 0 as
   * the portmapper ignores it.
   */
  void BuildParamsPortMap(int nProgramID, int nVersID) {
    XdrPutLong(nProgramID);
    XdrPutLong(nVersID);
    XdrPutLong(IPPROTO_UDP);
    XdrPutLong(0);
  }

  /**
   * XDR string: length word, bytes, zeros to the next multiple of four; a 10-byte message gives
   * nPad 2 and 16 bytes in all, a 12-byte one nPad 0.
   */
  void BuildParamsWall(byte[] szMsg) {
    int nLen = szMsg.length;
    int nPad = nLen % 4;
    if (nPad != 0)
      nPad = 4 - nPad;

    XdrPutLong(nLen);
    XdrPutBytes(szMsg);
    XdrPutNullBytes(nPad);
  }

  /**
   * Continues from the cursor DecodeReply left: verifier flavor, verifier length, then accept
   * status; a nonzero verifier length fails, though the log shows the flavor.
   */
  int DecodeReplyAccepted(int nAction) {
    	int nAuthType = XdrGetLong();
    	if (XdrGetLong() != 0) {
    		log.error("Reply authentication flavor error: " + nAuthType);
      		return -1;
    	}
    	int nStat;
    	if ((nStat = XdrGetLong()) == 0) {
      		if (nAction == ACT_GET_RESULT_PORTMAP)
        		wPort = XdrGetLong();
      		return 0;
    	} else {
      		// Any nonzero status is logged with the next two words as low and high.
      		int nLow = XdrGetLong();
      		int nHigh = XdrGetLong();
      		log.error("Reply accepted error: status="+nStat+", low="+nLow+", high="+nHigh);
      		return -1;
    	}
  }

  /**
   * Status 0 is followed by the lowest and highest supported RPC versions, 1 by an authentication
   * reason; every branch returns -1.
   */
  int DecodeReplyRejected() {
    	int nStat = XdrGetLong();
    	switch (nStat) {
    		case 0:
      			int nLow = XdrGetLong();
      			int nHigh = XdrGetLong();
      			log.error("Reply rejected: RPC mismatch, low="+nLow+", high="+nHigh);
      			return -1;
    		case 1:
    			log.error("Reply rejected: authentication why="+XdrGetLong());
      			return -1;
    		default:
      			log.error("Reply rejected: unknown status: "+nStat);
      			return -1;
    	}
  }

  /**
   * Skips the xid that ReadReply already matched, requires message type 1 (reply), then dispatches
   * on reply status 0 (accepted) or 1 (denied); anything else yields -1.
   */
  int DecodeReply(int nAction) {
    m_recvPoint = 0;
    XdrGetLong(); // xid
    int nDirect;
    if ((nDirect = XdrGetLong()) != 1) {
      log.error("Reply direction error: " + nDirect);
      return -1;
    }
    switch(XdrGetLong()) {
    	case 0: return DecodeReplyAccepted(nAction);
    	case 1: return DecodeReplyRejected();
    }
    return -1;
  }

  void timeoutProc() {}

  /**
   * The host parameter hides the field of that name, so the datagram goes to the recipient address
   * passed in; returns -1 if resolving or sending throws.
   */
  int SendRequest(byte[] sendBuf, String host, int nPort) {
    	try {
      		InetAddress addr = null;
      		try {
        		addr = InetAddress.getByName(host);
      		} catch (Exception e) {
        		e.printStackTrace();
        		return -1;
      		}
      		Ipv6Tool.sendDatagramPacket(m_sock,sendBuf, addr, nPort);
    	} catch (Exception e) { e.printStackTrace(); return -1; }
    	return 0;
  }

  /**
   * Returns 0 for a reply whose first four bytes, the xid, match the request still in m_bSendBuf;
   * 1 for a short or unmatched reply, so the caller resends; -1 on a receive timeout or other
   * error.
   */
  int ReadReply() {
    	// Clearing keeps bytes of an earlier, longer reply from being decoded as part of this one.
    	Arrays.fill(m_bRecvBuf,(byte) 0);

    	try {
      		DatagramPacket recvPacket = new DatagramPacket(m_bRecvBuf, m_bRecvBuf.length);
      		m_sock.setSoTimeout(DEF_RECV_TIME_OUT*1000);
      		m_sock.receive(recvPacket);
      		if ((recvPacket.getLength() < 4) || (Byte2Int(m_bSendBuf, 0)!=Byte2Int(m_bRecvBuf, 0)))
      			return 1;
    	} catch(SocketTimeoutException ste) {
                  log.debug("Broadcast: unix receive timeout");
    		return -1;
    	} catch (Exception e) {
      		e.printStackTrace();
      		return -1;
    	}
    	return 0;
  }

  /**
   * Builds an int from four bytes in little-endian order, the lowest byte added with its sign;
   * ReadReply only compares two results of this method.
   */
  int Byte2Int(byte []bVar, int nStart) {
    if (bVar.length < 3+nStart) return -1;
    return (((bVar[nStart+3]<<24)&0xFF000000) + ((bVar[nStart+2]<<16)&0x00FF0000) +
            ((bVar[nStart+1]<<8)&0x0000FF00) + bVar[nStart]);
  }

  int DoRpcTransaction(byte[] sendBuf, String host, int nPort) {
    	Date date=new Date();
    	long st = date.getTime();
    	// A silent peer ends the call after one 5-second receive timeout; only unmatched replies
    	// make it resend until the 60 seconds run out.
    	long to = st + DEF_TRANS_TIME_OUT*1000;
    	int nRetry = 0;
    	// The request is sent again while the reply has the wrong xid, for DEF_TRANS_TIME_OUT seconds
    	// at most. Failing to send, a timeout, an error or a matching reply each end the loop with
    	// that result.
    	while (st < to) {
      		if (SendRequest(sendBuf, host, nPort) < 0)
        	return -1;
      		// Resetting the cursor lets the caller's DecodeReply start at the xid.
      		m_recvPoint = 0;
      		int nRet;
      		if ((nRet = ReadReply()) <= 0)
        	return nRet;
      		st = new Date().getTime();
      		nRetry++;
    	}
    	timeoutProc();
    	log.error("Broadcast: unix Transaction timeout: retry "+nRetry+" times in "+DEF_TRANS_TIME_OUT+" seconds");
    	return -1;
  }

  int BroadcastGenerate(EventBase ebase, EventObj evtObj) {
    for (int i = 0; i < m_vRecipient.size(); i++) {
    	String addr = (String) m_vRecipient.get(i);

    	if(addr.length() == 0) continue;

    	// m_vSeverity is read at the same index as m_vRecipient, so the two lists must match in
    	// length and order.
    	int severity = ((Integer)m_vSeverity.get(i)).intValue();
    	if (evtObj.severity < severity)
    		continue;

    	// Returns 0 in every case, before the threads it starts have finished.
    	String msg = evtObj.time + ", IP " +m_npcMain.getLocalIP() + ", Name:" + ebase.ctlName +
               										  ", ID " + ebase.uid + ", " + evtObj.orgEvtString;
    	ArrayList objList = new ArrayList();
    	objList.add(addr);
    	objList.add(msg);

    // NetBIOS delivery runs on its own threads whatever the RPC path below does.
    new WindowsMessenger(addr,msg);
      new TempThread(objList) {
        public void run() {
          // Both buffers, their cursors, m_uiXid, wPort and m_sock are shared, so each recipient's
          // two RPC exchanges run one at a time under this lock.
          synchronized(m_bSendBuf) {
            String address = (String) args.get(0);
            String message = (String) args.get(1);

            Arrays.fill(m_bSendBuf,(byte) 0);
            Arrays.fill(m_bRecvBuf,(byte) 0);
            wPort = 0;
            BuildCallDataHead(PORTMAP_PROG, PORTMAP_PROG_VER, PORTMAP_PROC_GETPORT);
            BuildParamsPortMap(WALL_PROG, WALL_PROG_VER);

            // Only the m_sendPoint bytes written are sent, 56 for GETPORT.
            byte[] out = new byte[m_sendPoint];
            try{
            	System.arraycopy(m_bSendBuf,0,out,0,m_sendPoint);
            } catch (Exception e) {
                log.debug("m_bSendBuf size:"+ m_bSendBuf.length + " out: " + out.length + " m_sendPoint: " + m_sendPoint);
            }
            // Step one asks the portmapper on port 111 for the UDP port of rwall version 1.
            if (DoRpcTransaction(out,address,PORTMAP_PORT)<0) return;
            if (DecodeReply(ACT_GET_RESULT_PORTMAP)<0) return;

            if (wPort==0) {
              log.error("rwall server not registered: " + address);
              return;
            }
            log.debug("br: rwall sever port="+wPort);
            //call wall_proc
            BuildCallDataHead(WALL_PROG, WALL_PROG_VER, WALL_PROC);
            // BuildCallDataHead above reset the cursor and took the next xid; header and padded
            // text must fit in the 4096-byte buffer.
            BuildParamsWall(message.getBytes());
            out = new byte[m_sendPoint];
            System.arraycopy(m_bSendBuf,0,out,0,m_sendPoint);
            if (DoRpcTransaction(out,address,wPort)<0) return;
            if (DecodeReply(ACT_GET_RESULT_VOID)<0) return;
          }
        }
      }.start();
    }
    return 0;
  }

  public int configCheck(String key,String newValue,String oldValue) {
    return 0;
  }

  public void run() {
    log.debug("Broadcast module start...");
    // The BROADCAST flag is enabled only while this loop runs. initialize and the shutdown path both
    // set it to false.
    ConfigHandler.setEnabled(ConfigHandler.BROADCAST,true);
    m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, ONLINED, null);
    List queue = getQueueObj();
    try {
      while (!Thread.currentThread().isInterrupted()) {
        // One queued EventBase per pass, removed only after all its event objects are handled;
        // with the 100 ms sleep that is at most ten a second.
        if (queue.size() > 0) {
          EventBase ebase = (EventBase) queue.get(0);
          ArrayList evtList = ebase.evtObjs;
          for (int i = 0; i < evtList.size(); i++) {
            BroadcastGenerate(ebase, (EventObj) evtList.get(i));
          }
          queue.remove(0);
        }
        sleep(100);
      }
    } catch (InterruptedException e) {
    } catch (Exception e) {
      e.printStackTrace();
    }
    // An interrupt during sleep or any other exception leads here; m_sock closes before the module
    // reports offline.
    cleanup();
    log.debug("Broadcast module stop...");
    ConfigHandler.setEnabled(ConfigHandler.BROADCAST,false);
    m_npcMain.getDynCfgObj().serviceStatusChangeNotify(m_modId, OFFLINED, null);
  }

  /**
   * Watchdog thread paired with a SendThread; both share the UDP socket opened in the constructor.
   */
  class WindowsMessenger extends Thread {
    /**
     * Milliseconds run waits; waitTime grows in 100 ms steps and SendThread zeroes it once its
     * query is sent.
     */
    int TIMEOUT = 10000;
    int waitTime = 0;

    String receiver;
    String msg;

    DatagramSocket socket;
    short transID = 0;
    SendThread handler = new SendThread();

    WindowsMessenger(String addr,String msg) {
      setDaemon(true);
      this.receiver = new String(addr);
      this.msg = new String(msg);

      // Without a socket no thread starts and nothing is sent on this path.
      if(startNbnsNameService() == false) return ;

      // A thread not yet started is in state NEW, not TERMINATED, so run still waits even though
      // it starts first.
      this.start();

      handler.setDaemon(true);
      handler.start();
    }

    int byte2Int(byte[] src,int pos,int len) {
      int res=0;

      for(int i = 0,k = pos;k < pos+len ; k++) {
        res += ((src[k])&0xff)<<(8*i);
        i++;
      }
      return res;
    }

    /**
     * Little-endian write of the low len bytes, the order of SMB count fields; 300 with len 2
     * gives 2C 01.
     */
    void writeInt2Byte(byte[] dst,int src,int pos,int len) {
      for(int i = 0,k = pos; k < pos+len; k++) {
        dst[k] = (byte)((src>>(8*i))&0xff);
        i++;
      }
    }

    /**
     * Big-endian read, used for the NetBIOS flags word.
     */
    int byte2IntNet(byte[] src,int pos,int len) {
      int res=0;

      for(int i = 0,k = (pos+len-1);k >= pos; k--) {
        res += ((src[k])&0xff)<<(8*i);
        i++;
      }
      return res;
    }

    /**
     * Big-endian write, used for the NetBIOS session length at offsets 2 and 3; 0x0134 gives 01
     * then 34.
     */
    void writeInt2ByteNet(byte[] dst,int src,int pos,int len) {
      for(int i = 0,k = (pos+len-1);k >= pos; k--) {
        dst[k] = (byte)((src>>(8*i))&0xff);
        i++;
      }
    }

    /**
     * NetBIOS first-level encoding into 34 bytes: length byte 0x20, 32 letters, and a final zero
     * left by the fill. Each byte splits into two nibbles plus 0x41, so 'P' (0x50) becomes FA;
     * missing bytes encode as space (CA), bytes past 15 are cut, and the sixteenth pair AD encodes
     * 0x03.
     */
    byte[] level2EncodeNBTName(byte[] bNbtName) {
          byte[] bNbt = new byte[34];

          Arrays.fill(bNbt,(byte)0);

          bNbt[0] = 0x20;

          for(int i=0; i<16; i++) {
             if(i<15) {
                 if(i<bNbtName.length) {
                    bNbt[1+i*2] = (byte)(((bNbtName[i] & 0xF0)>>4) + 0x41);
                    bNbt[1+i*2+1] = (byte)((bNbtName[i] & 0x0F) + 0x41);
                 } else {
                    bNbt[1+i*2] = 0x43;
                    bNbt[1+i*2+1] = 0x41;
                 }
             } else {
                 bNbt[1+i*2] = 0x41;
                 bNbt[1+i*2+1] = 0x44;
             }
         }
         return bNbt;
    }

    /**
     * Same encoding over all 16 input bytes with no fixed sixteenth byte; the query passes '*' and
     * fifteen zeros, giving CK and fifteen AA pairs.
     */
    byte[] level2EncodeNBT(byte[] bNbtName) {
           byte[] bNbt = new byte[34];

           Arrays.fill(bNbt,(byte)0);

           bNbt[0] = 0x20;

           for(int i = 0; i<16; i++) {
               if(i < bNbtName.length) {
                   bNbt[1+i*2] = (byte)(((bNbtName[i] & 0xF0) >>4 ) + 0x41);
                   bNbt[1+i*2+1] = (byte)((bNbtName[i] & 0x0F ) + 0x41);
               } else {
                   bNbt[1+i*2] = 0x43;
                   bNbt[1+i*2+1] = 0x41;
               }
           }
           return bNbt;
    }


    /**
     * Opens the socket on an ephemeral port; logs and returns false if that fails.
     */
    boolean startNbnsNameService() {
      try {
        socket = new DatagramSocket();
      } catch (Exception e) {
        e.printStackTrace();
        m_npcMain.writeLog(m_modId, NpcMain.LOG_ERR, 1, true, "The Windows Messenger socket could not be opened....");
        return false;
      }
      return true;
    }

    /**
     * Sends a 50-byte NetBIOS node status request to UDP 137: 12-byte header with one question,
     * the 34-byte wildcard name, type 0x0021 and class 0x0001. Always returns null.
     */
    String sendNbnsNameServiceQueryRequest(String nodeStatusIpAddress) {
        String addr = null;

        // After -1 the id wraps back to 1, so the id sent is never 0.
        if(transID == -1) transID = 0x00;
        transID++;

        byte[] bHead = new byte[] {
                (byte)((transID&0xff00)>>8),// high byte Name_Trn_Id
                (byte)(transID&0x00ff),// low byte
                0x00,0x00,
                0x00,0x01,
                0x00,0x00,
                0x00,0x00,
                0x00,0x00,
        };

        byte[] bNamePart = new byte[] {
                                  0x2a,
                                  0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
                                  0x00,0x00,0x00,0x00,0x00,0x00,0x00,
                               };

        byte[] bTrailer = new byte[] {
                                           0x00,0x21,

                                           0x00,0x01,
                                      };

         byte[] bEncodeNBT = level2EncodeNBT(bNamePart);

         byte[] bSend = new byte[bHead.length+bEncodeNBT.length+bTrailer.length];

         System.arraycopy(bHead,0,bSend,0,bHead.length);
         System.arraycopy(bEncodeNBT,0,bSend,bHead.length,bEncodeNBT.length);
         System.arraycopy(bTrailer,0,bSend,bHead.length+bEncodeNBT.length,bTrailer.length);

         try {
           	Ipv6Tool.sendDatagramPacket(socket,bSend,nodeStatusIpAddress,137);
         } catch (Exception e) { e.printStackTrace(); }
         return addr;
    }

    /**
     * Sends msg from msgName to receiverName over a NetBIOS session on TCP 139; up to 128
     * characters go in one 0xd0 request, longer text in a 0xd5 start, 128-character 0xd7 blocks
     * and a 0xd6 end; a reply is read after each request.
     */
    private void sendMessenger(String msgName,String receiverName,String receiverAddress) {
        try {
                if(msg.length() == 0) return ;
                byte bSessionPacket[] ;

                byte bSendToName[],bSendFromName[] ;

                InetAddress ia = InetAddress.getByName(receiverAddress);
            	Socket socket = new Socket(Ipv6Tool.getConnectIp(receiverAddress,139,5000),139);

                // Get the input/output streams for reading/writing data from/to the socket
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();

                // Session request: type 0x81, length 68 (0x44) in bytes 2–3, then called and
                // calling names of 34 bytes each, 4 + 34 + 34 = 72 bytes.
                bSessionPacket = new byte[72] ;
                Arrays.fill(bSessionPacket,(byte)0);

                bSessionPacket[0] = (byte)0x81;

                bSessionPacket[3] = 0x44;

                bSendToName = level2EncodeNBTName(receiverName.getBytes());
                bSendFromName = level2EncodeNBTName(msgName.getBytes());

                System.arraycopy(bSendToName, 0, bSessionPacket, 4,bSendToName.length);
                System.arraycopy(bSendFromName, 0 ,bSessionPacket, 4+bSendToName.length,bSendFromName.length);

                out.write(bSessionPacket,0,bSessionPacket.length);
                out.flush();

                byte[] bBuffer = new byte[256];

                Arrays.fill(bBuffer,(byte)0);

                in.read(bBuffer);

                byte[] bMessagePacket = new byte[256] ;
                Arrays.fill(bMessagePacket,(byte)0);

                // SMB layout: NetBIOS header in bytes 0–3, 0xff 'SMB' at 4–7, command at 8, word
                // count at 36, byte count at 37–38, data from 39.
                int nPos = 39;
                int nOffset = nPos;

                bMessagePacket[4] = (byte)0xff;

                System.arraycopy("SMB".getBytes(),0 , bMessagePacket , 4+1 , 3);

                // Each name is format byte 0x04, its bytes and a zero terminator, which the +1
                // skips in the zeroed buffer.
                bMessagePacket[nPos++] = 0x04;
                System.arraycopy(msgName.getBytes(), 0, bMessagePacket, nPos, msgName.length());
                nPos += (msgName.length() +1);
                bMessagePacket[nPos++] = 0x04;
                System.arraycopy(receiverName.getBytes(), 0, bMessagePacket, nPos, receiverName.length());
                nPos += (receiverName.length() +1);

                if ((msg.length() <= 128)) {
                    bMessagePacket[8] = (byte)0xd0;

                    // Format 0x01, 2-byte length, text; names of 4 and 3 characters and 10
                    // characters of text end at nPos 63, so NetBIOS length 59 and byte count 24.
                    bMessagePacket[nPos++] = 0x01;

                    writeInt2Byte(bMessagePacket,msg.length(),nPos,2);
                    nPos+=2;

                    System.arraycopy(msg.getBytes(),0,bMessagePacket,nPos,msg.length());
                    nPos+=msg.length();

                    writeInt2ByteNet(bMessagePacket, nPos-4, 2, 2);

                    writeInt2Byte(bMessagePacket, (nPos-nOffset), 37, 2);
                    out.write(bMessagePacket,0,nPos);
                    out.flush();
                } else {
                    int messageLen = msg.length();

                    bMessagePacket[8] = (byte)0xd5;

                    writeInt2ByteNet(bMessagePacket,(nPos-4),2,2);

                    writeInt2Byte(bMessagePacket, (nPos-nOffset), 37, 2);
                    out.write(bMessagePacket,0,nPos);
                    Tool.printHexBytes(bMessagePacket, nPos);
                    log.debug("");
                    out.flush();

                    bBuffer = new byte[512];
                    in.read(bBuffer);

                    // These two bytes of the start reply, the word after its word count, are
                    // copied into each text block and the end request.
                    byte[] bMID = { bBuffer[37] , bBuffer[38]  };

                    // Length divided by 128, rounded up: 300 characters give blocks of 128, 128
                    // and 44.
                    int nTotalSend = messageLen / 128 + ((messageLen%128) > 0 ? 1 : 0);
                    int nBytesLeft = messageLen;

                    for(int i = 0; i<nTotalSend; i++) {
                        bBuffer = new byte[256];

                        Arrays.fill(bBuffer,(byte)0);

                        String msgFrg ;

                        if( nBytesLeft < 128) {
                            msgFrg = msg.substring(128*i);
                        } else {
                            msgFrg = msg.substring(128*i, 128*i+ ( nBytesLeft > 128 ? 128 : nBytesLeft ) );
                        }

                        nBytesLeft -= msgFrg.length();

                        nPos = 4;

                        bBuffer[nPos++] = (byte)0xff;
                        bBuffer[nPos++] = (byte)'S';
                        bBuffer[nPos++] = (byte)'M';
                        bBuffer[nPos++] = (byte)'B';

                        bBuffer[nPos++] = (byte)0xd7;

                        nPos = 36;

                        bBuffer[nPos]   = 0x1; nPos+=1;
                        bBuffer[nPos] = bMID[0]; nPos+= 1;
                        bBuffer[nPos] = bMID[1]; nPos+= 1;

                        // Byte count is the block length plus 3, for the 0x01 format byte and the
                        // 2-byte length.
                        writeInt2Byte( bBuffer, msgFrg.length()+3, nPos, 2 );
                        nPos+=2;
                        bBuffer[nPos++] = 0x01 ;

                        writeInt2Byte( bBuffer, msgFrg.length(), nPos, 2 );
                        nPos+=2;

                        System.arraycopy(msgFrg.getBytes(), 0, bBuffer, nPos, msgFrg.length());
                        nPos+= msgFrg.length();

                        writeInt2ByteNet(bBuffer, nPos-4, 2, 2);

                        out.write(bBuffer,0,nPos);
                        out.flush();

                        Tool.printHexBytes(bBuffer, nPos);
                        log.debug("");

                        bBuffer = new byte[256];
                        Arrays.fill(bBuffer,(byte)0);
                        in.read(bBuffer);
                    }

                    bBuffer = new byte[256];
                    Arrays.fill(bBuffer,(byte)0);

                    nPos = 4 ;

                    bBuffer[nPos++] = (byte)0xff;
                    bBuffer[nPos++] = (byte)'S';
                    bBuffer[nPos++] = (byte)'M';
                    bBuffer[nPos++] = (byte)'B';

                    bBuffer[nPos++] = (byte)0xd6;

                    // The end request has the same word and no data, so it ends at offset 41 with
                    // NetBIOS length 37.
                    nPos = 36;

                    bBuffer[nPos++] = 0x01;
                    bBuffer[nPos++] = bMID[0];
                    bBuffer[nPos++] = bMID[1];
                    nPos += 2; // byte count stays 0

                    writeInt2ByteNet(bBuffer,nPos-4,2,2);

                    out.write(bBuffer, 0, nPos);
                    out.flush();
                    Tool.printHexBytes(bBuffer, nPos);
                    log.debug("");
                }
                 bBuffer = new byte[256];
                 in.read(bBuffer);
                 socket.close();
        } catch (Exception e) {
                e.printStackTrace();
        }
    }

    /**
     * Returns the bytes from n up to the first zero or space, so a space-padded PC01 yields PC01;
     * null if neither byte follows, empty if the name starts with a space.
     */
    String getWorkstationName(byte[] buf,int n) {
        String name = null;
        int nFlag = -1;
        for(int i=n;i<buf.length; i++) {
            if(buf[i] == 0x00 || buf[i] == 0x20) {
                nFlag = i;
                break;
            }
        }
        if(nFlag!=-1) name = new String(buf,n,nFlag-n);
        return name;
    }

    /**
     * Once the wait ends, closing the socket makes a receive blocked in SendThread throw, ending
     * that thread.
     */
    public void run() {
      try {
        while(this.isInterrupted() == false && handler.getState() != Thread.State.TERMINATED && waitTime < TIMEOUT) {
          sleep(100);
          waitTime+=100;
        }

        if(waitTime >= TIMEOUT) {
          m_npcMain.writeLog(m_modId, NpcMain.LOG_ERR, 2, true, "Name query respond timeout");
        }

        socket.close();
        if(handler.isInterrupted() == false)
          	handler.interrupt();

      } catch (Exception e) {/*Ignore Catch*/}
    }

    class SendThread extends Thread {
       SendThread() {
          super("SendThread");
       }

      /**
       * Reads datagrams until a response arrives from port 137; on success with at least one name,
       * the first is passed to sendMessenger with the local host as sender.
       */
      public void run() {
        sendNbnsNameServiceQueryRequest(receiver);

        byte[] rcvBufTemp = new byte[512];

        try
        {
          Arrays.fill(rcvBufTemp,(byte)0);
          DatagramPacket msgRcv = new DatagramPacket(rcvBufTemp,rcvBufTemp.length);
          waitTime = 0;

          do {
            socket.receive(msgRcv);

            if(msgRcv.getPort() != 137) continue;

            // The fixed offset assumes the reply repeats the 50-byte query, followed by the 4-byte
            // TTL. The 2-byte data length and then the count of names come next.
            int pos = 54;  // header+namerr = 54 bytes

            // Bit 0x8000 marks a response and the low four bits hold the result code; a
            // non-response keeps the loop going.
            int nIDFlag = byte2IntNet(rcvBufTemp,2,2);

            if( (nIDFlag&0x8000) > 0 ) { // response
              if((nIDFlag&0x000F) == 0) {
                // pos then points to the count of names; the first name starts one byte later.
                int nDataLength = byte2IntNet(rcvBufTemp ,pos,2); pos+=2;

                if( (rcvBufTemp[pos]&0xff) > 0) {
                  pos++;
                  String workstationName = getWorkstationName(rcvBufTemp,pos);
                  if (workstationName!=null) sendMessenger(host,workstationName,receiver);
                  break;
                }
                break;
              } else {
                log.debug("Broadcast: Name query error: " + (nIDFlag&0xf));
                break;
              }
            }

          } while(true);

        } catch (Exception e) {e.printStackTrace();}
      }
    }
  }
}
