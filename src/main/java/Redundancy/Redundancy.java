/*
 * Runs a two-node standby link in which each node listens on one port and also connects to the
 * peer's same port. Commands are framed as the two header bytes, a two-byte little-endian command
 * and, for confirmations, a two-byte status. The constructor runs initialize, which starts the
 * accept thread, the client thread toward the peer and this monitor thread. A master that accepts
 * its peer while not online sends a release request; the backup confirms it and goes offline, and
 * the master goes online on the confirmation. Other data is passed to the listener.
 */
package Redundancy;

import com.quadefen.Jnpc.NpcMain;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import tool.Ipv6Tool;

/**
 * Acts as the monitor thread. The peer's address is list entry 1 for a master and entry 0 for a
 * backup, while checkOnline reads entry 0 as the master's address.
 */
public class Redundancy  extends Thread
{
     static Logger log = Logger.getLogger("jnpc_log");

    //Commands exchanging between 2 servers
    int CMD_CHANGE_TO_BACKUP_UNIT = 0xff;
    /**
     * Commands travel in the two bytes after HEADER, lowest byte first, so 0xff is sent as ff 00
     * and 0xfe as fe 00.
     */
    int CMD_KEEP_ALIVE = 0xfe;

    //Redundant system operating mode
    public static int STATUS_ONLINE = 1;
    public static int STATUS_OFFLINE = 2;
    public static int STATUS_NORMAL = 3;

    /**
     * Number of connect attempts per connect() call; -1 makes initialize return 1 without starting
     * any thread.
     */
    int CONNECT_TIMEOUT_TIMES;
    byte[] HEADER = { (byte)0xfa,(byte)0xff };
    /**
     * Equals 4: the two marker bytes plus the two-byte command. A confirmation adds two status
     * bytes, making 6.
     */
    int HEADER_LENGTH = HEADER.length + 2;
    /**
     * Size of every receive buffer; ClientObject reads status bytes at offsets 4 and 5, so it must
     * be at least 6 for that read to stay in bounds.
     */
    int PACKAGE_MAX_SIZE;

    String m_localIP;
    int m_port;
    /**
     * Written by the monitor thread, the client thread and each ServerRead thread, and returned by
     * getRedundantStatus.
     */
    int m_status = STATUS_OFFLINE;
    /**
     * Set by createServerObject; ServerObject.shutdown sets it back to null.
     */
    ServerObject m_serverObj = null;
    ArrayList m_redundantList = new ArrayList();
    RedundantListener m_listener = null;

    /**
     * Timeout value handed to Ipv6Tool.getConnectIp when picking the peer address to dial.
     */
    int GET_IP_TIMEOUT = 5000;

    boolean roleMaster ;

    /**
     * Outbound link to the peer: it holds one socket, reconnects when the socket is lost, and acts
     * on release commands sent by the peer's server side.
     */
    class ClientObject extends Thread
    {
        String m_strIP2Connect;
        /**
         * Status field of the last command packet received.
         */
        int status;
        int tryTimes;
        int timeout = 0;
        Socket m_sock = null;
        InputStream input = null;
        OutputStream output = null;
        boolean m_bSocketExcpt = false;

        /**
         * Starts the daemon thread before returning, so run may already be executing when the
         * caller gets the reference.
         */
        ClientObject(String strIP2Connect)
        {
            m_strIP2Connect = strIP2Connect;
            setDaemon(true);
            start();
        }

        /**
         * Makes up to CONNECT_TIMEOUT_TIMES attempts with no delay and stops at the first success.
         * It returns 0 with the streams set and serverConnected reported, or -1 with m_sock null;
         * with 3 attempts that all throw, the loop ends after the third and returns -1.
         */
        int connect()
        {
            for (int i = 0; i < CONNECT_TIMEOUT_TIMES; i++)
            {
                try
                {
                    if (m_sock == null)
                    {
                        m_sock = new Socket( Ipv6Tool.getConnectIp(m_strIP2Connect,m_port,GET_IP_TIMEOUT), m_port );
                        input =  m_sock.getInputStream();
                        output =  m_sock.getOutputStream();
                        m_listener.serverConnected(m_strIP2Connect,m_sock);
                        break;
                    }
                }
                catch (Exception e)
                {
                    // Resetting to null lets the next iteration try again.
                    m_sock = null;
                }
            }
            if (m_sock != null)
                return 0;
            else
                return -1;
        }

        /**
         * Close errors are ignored; nulling m_sock makes run call connect again on its next pass.
         */
        void doNormalCloseSocket()
        {
            try
            {
                m_sock.close();
            }
            catch (IOException ioe)
            {
            }
            m_sock = null;
        }

        /**
         * Sends six bytes: header, cmd and status, each two bytes lowest first; for cmd 0xff and
         * status 0 the bytes are fa ff ff 00 00 00.
         */
        void sendCmdConfirm(int cmd, int status) throws IOException
        {
            byte[] buff = new byte[HEADER_LENGTH+2];
            makeHeader( cmd, buff );
            writeInt2Byte(buff, status, HEADER_LENGTH, 2);
            output.write(buff);
            output.flush();
        }

        /**
         * Loops until interrupted, reading one chunk per pass. Each chunk is handled as one whole
         * packet, and its first two bytes decide whether it is a command.
         */
        public void run()
        {
            byte[] read = new byte[PACKAGE_MAX_SIZE];
            while ( !Thread.currentThread().isInterrupted())
            {
                // connect is only called when there is no socket; if it fails, the else branch
                // waits 500 ms before the next try.
                if (m_sock!= null ||  connect() != -1)
                {
                    // Zeroing matters because the peer's release request is only four bytes long,
                    // so the status bytes at offsets 4 and 5 read as 0.
                    Arrays.fill(read,(byte)0);
                    int bytesRead;
                    try
                    {
                        bytesRead = input.read(read);
                        if (bytesRead==-1)
                        {
                            System.err.println(m_strIP2Connect+" ClientObject: End of stream has been reached");
                            doNormalCloseSocket();
                            continue;
                        }
                    }
                    catch (Exception e)
                    {
                        doNormalCloseSocket();
                        continue;
                    }

                    if (isRedundantSystemPackage(read))
                    {
                        int cmd = byte2Int( read, HEADER.length, 2 );
                        status = byte2Int( read, HEADER_LENGTH, 2 );
                        if (cmd == CMD_CHANGE_TO_BACKUP_UNIT)
                        {
                            System.out.println("Release cmd received from IP "+m_strIP2Connect);

                            if( status != 0 )
                                log.error("Working server release failed!  Return code: " + status);

                            try
                            {
                                // The confirmation echoes the command and status, and the peer's
                                // ServerRead takes it as the signal to go online. If this write
                                // fails, the thread ends without switching this node to backup.
                                sendCmdConfirm(CMD_CHANGE_TO_BACKUP_UNIT, status);
                            }
                            catch (IOException ioe)
                            {
                                log.debug("", ioe);
                                return;
                            }
                            // The switch is reported and m_status set to offline only after the
                            // confirmation has been written.
                            m_listener.systemChange2BackupUnit();
                            m_status = STATUS_OFFLINE;
                        }

                    }
                    else
                    {
                        // Copies only the bytes actually read, so the listener gets an array of
                        // exact length.
                        byte vdata[] = new byte[bytesRead];
                        System.arraycopy(read,0,vdata,0, bytesRead);
                        m_listener.clientRecv(m_sock, vdata, bytesRead);
                    }
                }
                else
                {
                    try
                    {
                        Thread.currentThread().sleep(500);
                    }
                    catch (InterruptedException ee)
                    {
                        // An interrupt during the wait closes the socket and ends the thread.
                        doNormalCloseSocket();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns 1 without starting anything when the port or the attempt count is -1, and otherwise
     * returns 0 after starting the threads. A bind failure throws RedundantException before the
     * client and monitor threads are created.
     */
    int initialize() throws RedundantException
    {
        if (m_port== -1 || CONNECT_TIMEOUT_TIMES== -1)
             return 1;

        try
        {
            createServerObject();
            // Dials the peer: entry 1 for a master, entry 0 for a backup.
            new ClientObject( (String) m_redundantList.get(roleMaster?1:0) );
        }
        catch( RedundantException e)
        {
            throw e;
        }

        setDaemon(true);
        try
        {
            start();
        }
        catch (Exception e )
        {
            e.printStackTrace();
        }

        return 0;
    }

    public int getRedundantStatus()
    {
        return m_status;
    }
    /**
     * Converts the bind IOException into a RedundantException whose message names the port.
     */
    void createServerObject() throws RedundantException
    {
        try
        {
            m_serverObj = new ServerObject();
        }
        catch (IOException ioe)
        {
            throw new RedundantException( "Redundancy: ServerSocket port " + m_port + " bind failed");
        }
    }

    /**
     * Zeroes the whole buffer, then writes the marker and the two-byte command; a buffer shorter
     * than four bytes is left untouched. For CMD_KEEP_ALIVE a four-byte buffer becomes fa ff fe
     * 00.
     */
    void makeHeader(int controlCode, byte[] data)
    {
        if (data==null)
            return;
        if (data.length<HEADER_LENGTH)
            return;

        Arrays.fill(data,(byte)0);
        System.arraycopy(HEADER, 0, data, 0, HEADER.length);
        writeInt2Byte( data, controlCode, HEADER.length, 2 );
    }

    /**
     * Compares only the two marker bytes, so any chunk of at least four bytes that starts with fa
     * ff counts as a command, whatever follows.
     */
    boolean isRedundantSystemPackage(byte[] data)
    {
        if (data==null)
            return false;
        if (data.length<HEADER_LENGTH)
            return false;

        for (int i=0; i<HEADER.length; i++)
             if( data[i]!=HEADER[i])
                 return false;

        return true;
    }


    /**
     * Reads little-endian, with byte start as the lowest; bytes ff 00 give 255, and bytes 01 02
     * give 0x0201 = 513.
     */
    public static int byte2Int(byte[] data, int start, int length)
    {
        int val = 0;
        int off=0;

        for (int i=start;i<start+length;i++)
        {
            val += ((data[i]&0xff)<<(off*8));
            off++;
        }

        return val;
    }

    /**
     * The inverse of byte2Int: it writes the low length bytes of val, lowest first, so 0xfe with
     * length 2 gives fe 00 and any higher bytes are dropped.
     */
    public static void writeInt2Byte(byte[] data, int val, int start, int length)
    {
        int off = 0;
        for (int i=start;i<start+length;i++)
        {
            data[i] = (byte)((val>>(off*8))&0xff);
            off++;
        }
    }

    /**
     * A master always counts as online. A backup counts as online only while the master's IP has
     * no entry in the server's client map, meaning the master is not connected in; finding an
     * entry also sets m_status to offline.
     */
    boolean checkOnline()
    {
        boolean bOnline = true;
        String masterIP = (String) m_redundantList.get(0);

        if (!roleMaster)
        {
            if (m_serverObj.clientObjs.containsKey(masterIP))
            {
                bOnline = false;
                m_status = STATUS_OFFLINE;
            }
        }
        return bOnline;
    }

    //check master status for every 3 seconds
    public void run()
    {
        // Time is counted in 100 ms sleeps, so the first check runs after 3100 ms and later checks
        // run every 3100 ms; serverOnlined is reported only on the change into online.
        int totalSleptTime = 0;

        try
        {
            while ( !Thread.currentThread().isInterrupted())
            {
                Thread.currentThread().sleep(100);
                totalSleptTime += 100;
                if (totalSleptTime>3000)
                {
                    totalSleptTime = 0;
                    if (checkOnline())
                    {
                        if ( m_status != STATUS_ONLINE)
                        {
                            log.debug("Redundant server online.....");
                            m_status = STATUS_ONLINE;
                            m_listener.serverOnlined();
                       }
                    }
                }
            }
        }
        catch(Exception ee)
        {
            ee.printStackTrace();
        }
         // Reached when the sleep is interrupted: closes the listening socket and clears the
         // client map.
         m_serverObj.shutdown();
    }

    /**
     * Accept side: it binds m_port in its constructor and starts accepting at once. clientObjs
     * maps each connected peer IP to its socket, and checkOnline inspects it.
     */
    class ServerObject extends Thread
    {
        ServerSocket m_serverSocket = null;
        Map clientObjs = Collections.synchronizedMap(new HashMap()); // accept, reader and monitor threads share it

        ServerObject() throws IOException,SecurityException
        {
           m_serverSocket = new ServerSocket(m_port);
           start();
        }

        /**
         * Clears the outer m_serverObj reference, closes the listening socket so a blocked accept
         * throws, and empties the map, so a backup's next check finds no master.
         */
        void shutdown()
        {
            m_serverObj = null;
            try
            {
                m_serverSocket.close();
            }
            catch (IOException ee)
            {
            }
            clientObjs.clear();
        }
        public void run()
        {
            try
            {
                while (!Thread.currentThread().isInterrupted())
                {
                    Socket accept = m_serverSocket.accept();
                    boolean ok = false;
                    String strRemoteIP = accept.getInetAddress().getHostAddress(); //get Client IP address (As Master)

                    // Only the configured peer address is accepted; any other connection is logged
                    // and closed.
                    String ip = (String) m_redundantList.get(roleMaster?1:0);

                    if (ip.equals(strRemoteIP))
                        ok = true;

                    if (ok==false)
                    {
                        NpcMain.writeLog(0,NpcMain.LOG_ERR, -1, false, "Redudant: Jnpc server "+strRemoteIP+" connecting refused(Not in valid server list)");
                        accept.close();
                        continue;
                    }

                    NpcMain.writeLog(0,NpcMain.LOG_ERR, -1, false,
                        "Jnpc server "+strRemoteIP+" connected");

                    // A reconnect from the same IP overwrites the earlier entry.
                    clientObjs.put(strRemoteIP,accept);

                    ServerRead reader = new ServerRead( accept,this );
                    m_listener.newConnectionAccepted(accept);

                    // A master not yet online asks the peer to release. The listener is told
                    // first, and the writer thread then sends the command within about 100 ms.
                    if (roleMaster && m_status!=STATUS_ONLINE)
                    {
                        m_listener.prepareSendReleaseRequest(accept);
                        reader.write.cmd = CMD_CHANGE_TO_BACKUP_UNIT;
                    }
                }
            }
            catch (IOException ioe)
            {
                shutdown();
            }
        }

        /**
         * Per-connection reader that its constructor starts, paired with a ServerWrite thread that
         * writes to the same output stream.
         */
        class ServerRead extends Thread
        {
            Socket m_sock;
            InputStream in;
            OutputStream out;
            byte[] recvBuf = new byte[PACKAGE_MAX_SIZE];
            String ip;
            ServerObject m_parent;
            ServerWrite write = new ServerWrite();

            /**
             * Polls every 100 ms. It sends a four-byte keep-alive once more than 5000 ms have been
             * counted, which is every 5100 ms, and it sends any pending release request.
             */
            class ServerWrite implements Runnable
            {
                /**
                 * Set by the accept thread and read by the writer thread; 0 means nothing is
                 * pending.
                 */
                volatile int cmd = 0;

                void sendKeepAliveRequest() throws IOException
                {
                    byte[]  sendBuf = new byte[HEADER_LENGTH];
                    makeHeader( CMD_KEEP_ALIVE, sendBuf );
                    out.write(sendBuf);
                    out.flush();
                }

                void sendReleaseCmd() throws IOException
                {
                    byte[]  sendBuf = new byte[HEADER_LENGTH];
                    makeHeader( CMD_CHANGE_TO_BACKUP_UNIT, sendBuf );
                    out.write(sendBuf);
                    out.flush();
                }

                public void run()
                {
                    int totalSleptTime = 0;

                    try
                    {
                        while (!Thread.currentThread().isInterrupted())
                        {
                            if (totalSleptTime > 5000)//SEND_KEEP_ALIVE_INTERVAL
                            {
                                log.debug("Send redundant alive to "+ip);
                                totalSleptTime=0;
                                sendKeepAliveRequest();
                            }

                            if (cmd == CMD_CHANGE_TO_BACKUP_UNIT)
                            {
                                log.debug("Send sendReleaseCmd() to "+ip);
                                sendReleaseCmd();
                                // cmd is cleared once sent, so a release request set from
                                // another thread is sent once.
                                cmd = 0;
                             }

                            Thread.currentThread().sleep(100);
                            totalSleptTime += 100;
                        }
                    }
                    catch (Exception ee)
                    {
                        log.debug("The ServerWrite exception", ee);
                        // Closing the socket also makes the paired reader's blocked read fail.
                        doNormalCloseSocket();
                    }
                }
            }


            /**
             * If getting the streams throws, the writer thread is not started, but the reader
             * still is.
             */
            ServerRead(Socket sock, ServerObject parent )
            {
                m_sock = sock;
                m_parent = parent;
                ip = m_sock.getInetAddress().getHostAddress();
                try
                {
                    in =  m_sock.getInputStream();
                    out =  m_sock.getOutputStream();
                    new Thread(write).start();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                setDaemon(true);
                start();
            }

            void doNormalCloseSocket()
            {
                try
                {
                    // Removing the peer first lets checkOnline see the disconnection even if close
                    // fails; a newer connection of the same peer keeps its entry.
                    clientObjs.remove(ip, m_sock);
                    m_sock.close();
                }
                catch (IOException ioe)
                {
                }
                m_sock = null;
            }

            public void run()
            {
                try
                {
                    while ( !Thread.currentThread().isInterrupted())
                    {
                        Arrays.fill(recvBuf,(byte)0);
                        // Each read is handled as one packet, the same way as in ClientObject.
                        int bytesRead = in.read(recvBuf);
                        if (bytesRead==-1)
                        {
                            System.err.println(ip+" ServerRead: End of stream has been reached");
                            doNormalCloseSocket();
                            break;
                        }

                        if (isRedundantSystemPackage(recvBuf))
                        {
                            int cmd = byte2Int( recvBuf, HEADER.length, 2 );

                            // The peer's confirmation of the release request is what brings this
                            // node online.
                            if (cmd == CMD_CHANGE_TO_BACKUP_UNIT)
                            {
                                log.debug("CMD_CHANGE_TO_BACKUP_UNIT ack got");
                                m_status = STATUS_ONLINE;
                                m_listener.serverOnlined();
                            }
                            else if (cmd == CMD_KEEP_ALIVE)
                            {
                                log.debug("Received keep alive ack");
                            }
                        }
                        else
                        {
                            byte data[] = new byte[bytesRead];
                            System.arraycopy(recvBuf,0,data,0,bytesRead);
                            // Copies only the bytes read before handing them to serverRecv.
                            m_listener.serverRecv(m_sock, data, bytesRead);
                        }
                    }

                }
                catch (Exception e)
                {
                   log.debug("The client exception", e);
                   doNormalCloseSocket();
                }
            }
        }
    }

    /**
     * Stores the settings and starts everything through initialize; a bind failure propagates as
     * RedundantException.
     */
    public Redundancy( boolean startRole, int port, int connectTimeoutTimes,int pkgmaxsize,
    ArrayList redundantList, RedundantListener listener)
        throws RedundantException
    {
        roleMaster = startRole;
        m_port = port;
        CONNECT_TIMEOUT_TIMES = connectTimeoutTimes;
        PACKAGE_MAX_SIZE = pkgmaxsize;
        // Copied, so later changes to the caller's list do not affect the peer lookups.
        m_redundantList.addAll(redundantList);
        m_listener = listener;

        try
        {
            if(initialize()<0)
            {
                throw new RedundantException("Redundancy System initialize falied: IOException occured, work in single mode");
            }
        }
        catch( RedundantException redE )
        {
            throw redE;
        }

    }
}
