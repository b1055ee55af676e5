package tool;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Address helpers for hosts that may have IPv4 and IPv6 addresses.
 */
public class Ipv6Tool
{
	/**
	 * The address of host to connect to on port: the first of its addresses that accepts a
	 * connection within timeout ms, or its first address when none does (the caller's own
	 * connect then reports the failure).
	 */
	public static InetAddress getConnectIp(String host, int port, int timeout) throws IOException
	{
		// An unknown host throws UnknownHostException, an IOException.
		InetAddress[] all = InetAddress.getAllByName(host);
		// A single address is returned without a test connection.
		if (all.length == 1)
			return all[0];
		for (int i = 0; i < all.length; i++) {
			Socket s = new Socket();
			try {
				// Each probe is a real TCP connection, closed at once, so the peer sees it as a
				// short connection.
				s.connect(new InetSocketAddress(all[i], port), timeout);
				return all[i];
			} catch (IOException e) {
			} finally {
				try { s.close(); } catch (IOException e) {}
			}
		}
		return all[0];
	}

	public static void sendDatagramPacket(DatagramSocket s, byte[] data, InetAddress addr, int port) throws IOException
	{
		s.send(new DatagramPacket(data, data.length, addr, port));
	}

	public static void sendDatagramPacket(DatagramSocket s, byte[] data, String host, int port) throws IOException
	{
		sendDatagramPacket(s, data, InetAddress.getByName(host), port);
	}
}
