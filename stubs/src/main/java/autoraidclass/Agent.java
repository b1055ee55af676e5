// Replacement of the RAID agent client library, written for this project.
package autoraidclass;

import autoraidclass.event.Event;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import javax.net.ssl.SSLSocketFactory;

/**
 * A connection to a RAID agent. The protocol is plain lines: a request line, then the answer's
 * lines up to a line ".", or one line "ERR text". See the stand-in agent for the requests.
 */
public class Agent {
	public String ip;

	public int port;

	public boolean useSSL;

	/** set when the connection broke */
	public boolean IO_DOWN = false;

	/** true for an agent running on the host of the controller; the stand-in is reached over the network */
	public boolean inband = false;

	/** the devices the agent serves, filled by getAllComm */
	public Vector devices = new Vector();

	Socket socket;

	BufferedReader in;

	PrintWriter out;

	public Agent(String ip, int port, byte protocolVersion, boolean useSSL) {
		this.ip = ip;
		this.port = port;
		this.useSSL = useSSL;
	}

	/** connects; throws when nothing answers */
	public synchronized void login() throws AgentException, IOException {
		closeIo();
		socket = open(5000);
		socket.setSoTimeout(15000);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
		IO_DOWN = false;
		call("HELLO 4");
	}

	Socket open(int timeout) throws IOException {
		Socket s = useSSL ? SSLSocketFactory.getDefault().createSocket() : new Socket();
		s.connect(new InetSocketAddress(ip.split("%")[0], port), timeout);
		return s;
	}

	/** sends one request and returns the lines of its answer */
	public synchronized List<String> call(String request) throws AgentException, IOException {
		PrintWriter o = out;
		BufferedReader i = in;
		if (o == null)
			throw new IOException("not connected to " + ip + ":" + port);
		try {
			o.println(request);
			List<String> r = new ArrayList<String>();
			for (String l; (l = i.readLine()) != null;) {
				if (l.equals("."))
					return r;
				if (l.startsWith("ERR"))
					throw new AgentException(l.substring(3).trim());
				r.add(l);
			}
			throw new IOException("agent " + ip + " closed the connection");
		} catch (IOException e) {
			IO_DOWN = true;
			closeIo();
			throw e;
		}
	}

	/** asks for the devices the agent serves */
	public void getAllComm() throws AgentException, IOException {
		Vector v = new Vector();
		for (String l : call("LIST")) {
			List<String> one = new ArrayList<String>();
			one.add(l);
			v.add(new Device(this, one));
		}
		synchronized (devices) {
			devices.clear();
			devices.addAll(v);
		}
	}

	/** last index, count, count, first index of the device's events */
	public long[] getEventIndex(int deviceID) throws AgentException, IOException {
		String[] p = call("INDEX " + deviceID).get(0).split(" ");
		return new long[] { Long.parseLong(p[0]), Long.parseLong(p[1]), Long.parseLong(p[1]), Long.parseLong(p[2]) };
	}

	/** a 48-byte answer header (index, last index, first index, device id) and the event's record */
	public byte[] getEventByte(int index, int filter, int deviceID) throws AgentException, IOException {
		Event e = parseEvent(call("EVENT " + deviceID + " " + index).get(0));
		long[] idx = getEventIndex(deviceID);
		byte[] rec = e.getSourceByte();
		byte[] b = new byte[48 + rec.length];
		int[] head = { index, (int) idx[0], (int) idx[3], deviceID };
		for (int i = 0; i < 16; i++)
			b[i] = (byte) (head[i / 4] >> (8 * (i % 4)));
		System.arraycopy(rec, 0, b, 48, rec.length);
		return b;
	}

	/** an event line: index, time in ms, severity, type, slot flags, text (tab separated) */
	static Event parseEvent(String l) {
		String[] p = l.split("\t", 6);
		return new Event(Integer.parseInt(p[0]), Long.parseLong(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]),
				Integer.parseInt(p[4]), p.length > 5 ? p[5] : "");
	}

	/** closes the connection only */
	public void closeIo() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
		out = null;
	}

	public void close() {
		closeIo();
	}
}
