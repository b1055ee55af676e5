package jaldero;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import tool.Tool;

/**
 *	sync connect data between proxy
 */
public class ProxySyncThread implements Runnable {
	DatagramSocket socket;
	JaldeRo server;
	
	Monitor monitor; 
	public ProxySyncThread( JaldeRo server) {
		this.server = server;
		init();
	}

	public void init() {
		try {
			socket = new DatagramSocket(JaldeRo.LISTEN_PORT);
		} catch (SocketException e) {
			e.printStackTrace();
		}
		monitor = new Monitor();
		monitor.start();
	}
	
	public void run() {
		byte rcvBuf[] = new byte[1024];
		DatagramPacket packet = new DatagramPacket( rcvBuf, rcvBuf.length );
		try {
			while( !Thread.currentThread().isInterrupted()) {
				socket.receive(packet);
				System.out.println("receive sync packet from:" + packet.getAddress().getHostAddress() );
				// add the sending host to the proxy list
				server.addProxy(packet.getAddress().getHostAddress());

				if( handlePacketData( packet)) { // there is new agent, refresh view
					server.jobModel.fireTableDataChanged(); // update tableview
				}
			}
		}catch( IOException e ) {
		}
		System.out.println("receive sync packet thread stop");
	}
	public void close() {
		socket.close();
		monitor.interrupt();	
	}
	public boolean handlePacketData( DatagramPacket packet) {
		byte data[] = new byte[packet.getLength()];
		System.arraycopy(packet.getData(), 0, data, 0, data.length);
		boolean changed = false;
		Tool.printHexBytes(data,"receive data:");
		if( data.length >= 10) {

	//		    short   	0xFAAE				magic head
	//			short		info count
	//			per entry:	4 byte ip address, 2 byte ip port
			if( data[0] == (byte)0xfa && data[1] == (byte)0xae) {
				int count = Tool.getInt(data,2, 2);
			    int pos=4;
			    String ip;
			    int port;
			    for( int i = 0; i < count; i++) {
			    	if( pos + 6 > data.length) break;
			    	
			    	ip = Tool.getIPString(data, pos);
			    	pos+=4;	
			    	port = Tool.getInt(data, pos ,2);
			    	pos+=2;
					System.out.println("receivce agent list:" + ip+":"+port );
					if( server.addJob(ip, port) != null) changed = true;
			    }
			}
		}
		
		return changed;
	}
	class Monitor extends Thread {
		int time = 30000;
		public void run() {
			try {
				while( !Thread.currentThread().isInterrupted()) {
					synchronized (server.allProxys) {
						for( int i = 0; i < server.allProxys.size(); i++) {
							((IPEntry)server.allProxys.get(i)).isAlive = false;
						}
					}
					sleep(time);
					server.proxyModel.fireTableDataChanged();
				}
			} catch (InterruptedException e) {
				
			}
			System.out.println("Refresh proxy agent thread stop");
		}
	}
}
