/*
 * Answers discovery inquiries that arrive on a multicast socket. A thread started by start()
 * blocks in receive, and each two-byte datagram holding 0xfa 0xfe triggers a reply to the group
 * address and port. The reply repeats those two bytes and then carries the first four bytes of the
 * local host's address, the port as four little-endian bytes, and a length-prefixed version string
 * that setVersion can change beforehand. An I/O error on receive ends the listener thread.
 */
package com.quadefen.Jnpc.utl;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class MottagareSvr implements Runnable {
    static Logger log = Logger.getLogger("jnpc_log");
    Thread aktivitet = new Thread(this);
    MulticastSocket socket;
    InetAddress groupAddress = null;
    int port;
    String m_version = "1.0";
    Hashtable m_npcSvrs = new Hashtable();

    public MottagareSvr(MulticastSocket socket, InetAddress groupAddress,int port) {
        this.socket = socket;
        this.groupAddress = groupAddress;
        this.port = port;
    }

    public void setVersion(String v){
        // A null version leaves the previous value in place, initially "1.0".
        if(v != null)
            m_version = v;
    }

    public void start() {
        aktivitet.start();
    }

    public void run() {
        runJnpc();
    }

    private void runJnpc() {
        DatagramPacket packet;
        // One buffer is reused for every packet; only its first two bytes are read, and only when
        // the packet length is exactly 2.
        byte[] buf1 = new byte[1024];
        try {
            while (true) {
                packet = new DatagramPacket(buf1, buf1.length);
                socket.receive(packet);
                // check if it is jnpc service inquiry

                if (packet.getLength() == 2) {
                    if ((buf1[0] == (byte) 0xfa) && (buf1[1] == (byte) 0xfe)) {
                        sendNpcSvrData(m_version);

                    }
                }
            }
        } catch (IOException e) {
            log.debug("I/O wrong");
        }
    }

    private void sendNpcSvrData(String version) {
        byte[] buf1 = new byte[1024];
        int total_len = 0;
        buf1[0] = (byte) 0xfa;
        buf1[1] = (byte) 0xfe;
        InetAddress ia = null;

        try {
            ia = InetAddress.getLocalHost();
        } catch(Exception ex){
            // No address to give: this inquiry goes unanswered, the listener keeps running.
            log.debug("local host lookup failed: " + ex);
            return;
        }

        byte[] bb = ia.getAddress();
        System.arraycopy(bb, 0, buf1, 2, 4);

        int p = port;
        // Writes the port low byte first: port 9001 (0x2329) becomes 0x29, 0x23, 0x00, 0x00 at
        // offsets 6 to 9.
        for (int i = 6; i < 10; i++) {
            buf1[i] = (byte) (p & 0xFF);
            p = p >> 8;
        }

        total_len = total_len + 10; //10 bytes for header, ip and port

        // A single length byte is followed by the string bytes; for "1.0" the length byte is 3 and
        // total_len ends at 14, so the datagram is 14 bytes long.
        buf1[10] = (byte) (version.length() & 0xFF ); 
        total_len += version.length() + 1;
    
        System.arraycopy(version.getBytes(), 0, buf1, 11, version.length());
        // The reply goes to the group address and the constructor's port, the same port that is
        // written into the packet.
        DatagramPacket dp = new DatagramPacket(buf1, total_len, groupAddress, port);
        log.debug(groupAddress.getHostAddress());
        try {
            log.debug("send out");
            socket.send(dp);
        } catch (IOException ex1) {
            log.debug("io error");
        }
    }
}
