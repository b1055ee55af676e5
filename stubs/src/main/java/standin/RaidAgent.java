// Stand-in of the RAID agent (the program on a RAID controller's network port that the RootAgent
// monitors), written for this project. It serves the devices of a plain-text file of the user's.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Usage: java standin.RaidAgent DEVICE_FILE [PORT]   (PORT, or -Draidagent.port, default 58632)
 *
 * Device file: one line per object, "kind key=value ..." (quote values with spaces, # comments).
 * A "device" line starts a device, the lines after it are its components; a "unit" line starts an
 * enclosure-services unit, the fan, power, temperature, voltage, battery and element lines after
 * it are its elements. Events are kept in DEVICE_FILE.events.
 *
 * Requests (one line each; answer lines, then "." or one line "ERR text"):
 * HELLO v, PING, LIST (device lines), GET uid (device and component lines), EVENTS uid after
 * (events with a greater index), INDEX deviceID ("last count first"), EVENT deviceID index,
 * WATCH uid (answers ".", then one line "NEW" per new event of the device, until the end).
 * Event lines: index, time in ms, severity, type, slot flags, text, tab separated.
 */
public class RaidAgent {
	static final List<String> ELEMENTS = java.util.Arrays.asList("fan", "power", "temperature", "voltage", "battery", "element");

	final List<List<Map<String, String>>> devices = new ArrayList<List<Map<String, String>>>();

	final Map<Integer, List<String[]>> events = new LinkedHashMap<Integer, List<String[]>>();

	final Set<Socket> clients = ConcurrentHashMap.newKeySet();

	final Map<Socket, Integer> watchers = new ConcurrentHashMap<Socket, Integer>();

	File eventFile;

	ServerSocket server;

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java standin.RaidAgent DEVICE_FILE [PORT]");
			System.exit(2);
		}
		int port = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("raidagent.port", "58632"));
		new RaidAgent(new File(args[0])).run(port);
	}

	RaidAgent(File file) throws IOException {
		List<Map<String, String>> dev = null;
		int n = 0;
		for (String l : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			n++;
			l = l.trim();
			if (l.length() == 0 || l.startsWith("#"))
				continue;
			Map<String, String> v = autoraidclass.Device.fields(l); // the device-file line format the client reads too
			if (v.get("").equals("device")) {
				if (!v.containsKey("uid") || !v.containsKey("id"))
					throw new IOException(file + ":" + n + ": a device needs uid= and id=");
				devices.add(dev = new ArrayList<Map<String, String>>());
				events.put(num(v.get("uid")), new ArrayList<String[]>());
			} else if (dev == null)
				throw new IOException(file + ":" + n + ": a component before the first device line");
			dev.add(v);
		}
		eventFile = new File(file.getPath() + ".events");
		if (eventFile.exists())
			for (String l : Files.readAllLines(eventFile.toPath(), StandardCharsets.UTF_8)) {
				String[] p = l.split("\t", 7);
				if (p.length == 7 && events.containsKey(num(p[0])))
					events.get(num(p[0])).add(java.util.Arrays.copyOfRange(p, 1, 7));
			}
	}

	static String line(Map<String, String> v) {
		StringBuilder b = new StringBuilder(v.get(""));
		for (Map.Entry<String, String> e : v.entrySet())
			if (e.getKey().length() > 0)
				b.append(' ').append(e.getKey()).append('=')
						.append(e.getValue().matches("\\S+") ? e.getValue() : "\"" + e.getValue() + "\"");
		return b.toString();
	}

	static int num(String s) {
		s = s.trim().toLowerCase();
		return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
	}

	List<Map<String, String>> device(String key, String value) {
		for (List<Map<String, String>> d : devices)
			if (value.equals(d.get(0).get(key)))
				return d;
		return null;
	}

	void run(int port) throws IOException {
		server = new ServerSocket();
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		System.out.println("RAID agent stand-in on 127.0.0.1:" + port + ", " + devices.size() + " device(s)");
		thread(this::discovery);
		thread(this::console);
		while (true) {
			Socket s;
			try {
				s = server.accept();
			} catch (IOException e) {
				return;
			}
			clients.add(s);
			thread(() -> serve(s));
		}
	}

	static void thread(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/** AutoDiscovery: a datagram to UDP 58640 is answered with 0xFA 0xAE to the sender's UDP 58641 */
	void discovery() {
		try (DatagramSocket ds = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 58640))) {
			byte[] b = new byte[512];
			while (true) {
				DatagramPacket p = new DatagramPacket(b, b.length);
				ds.receive(p);
				ds.send(new DatagramPacket(new byte[] { (byte) 0xFA, (byte) 0xAE }, 2, p.getAddress(), 58641));
			}
		} catch (IOException e) {
			System.out.println("AutoDiscovery answers off: " + e.getMessage());
		}
	}

	void serve(Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
			for (String l; (l = in.readLine()) != null;) {
				String[] p = l.trim().split("\\s+");
				synchronized (this) {
					try {
						for (String a : answer(p, s))
							out.println(a);
						out.println(".");
					} catch (RuntimeException e) {
						out.println("ERR " + (e.getMessage() == null ? e : e.getMessage()));
					}
					out.flush();
				}
			}
		} catch (IOException e) {
		} finally {
			drop(s);
		}
	}

	List<String> answer(String[] p, Socket s) {
		List<String> r = new ArrayList<String>();
		String cmd = p[0].toUpperCase();
		if (cmd.equals("HELLO") || cmd.equals("PING"))
			return r;
		if (cmd.equals("LIST")) {
			for (List<Map<String, String>> d : devices)
				r.add(line(d.get(0)));
			return r;
		}
		if (p.length < 2)
			throw new IllegalArgumentException("unknown request " + p[0]);
		List<Map<String, String>> d = device(cmd.equals("INDEX") || cmd.equals("EVENT") ? "id" : "uid", p[1]);
		if (d == null)
			throw new IllegalArgumentException("no device " + p[1]);
		List<String[]> evts = events.get(num(d.get(0).get("uid")));
		if (cmd.equals("GET")) {
			for (Map<String, String> v : d)
				r.add(line(v));
		} else if (cmd.equals("EVENTS") && p.length > 2) {
			for (String[] e : evts)
				if (Integer.parseInt(e[0]) > Integer.parseInt(p[2]))
					r.add(String.join("\t", e));
		} else if (cmd.equals("INDEX")) {
			r.add(evts.isEmpty() ? "0 0 0" : evts.get(evts.size() - 1)[0] + " " + evts.size() + " " + evts.get(0)[0]);
		} else if (cmd.equals("EVENT") && p.length > 2) {
			for (String[] e : evts)
				if (e[0].equals(p[2]))
					r.add(String.join("\t", e));
			if (r.isEmpty())
				throw new IllegalArgumentException("no event " + p[2]);
		} else if (cmd.equals("WATCH")) {
			watchers.put(s, num(p[1]));
			System.out.println("client " + s.getRemoteSocketAddress() + " watches device " + p[1]);
		} else
			throw new IllegalArgumentException("unknown request " + p[0]);
		return r;
	}

	void drop(Socket s) {
		clients.remove(s);
		watchers.remove(s);
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	/** the prompt */
	void console() {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		help();
		try {
			for (String l; (l = in.readLine()) != null;) {
				String[] p = l.trim().split("\\s+", 2);
				try {
					if (p[0].equals("quit") || p[0].equals("exit")) {
						quit();
					} else if (p[0].equals("event") && p.length > 1)
						event(p[1]);
					else if (p[0].equals("set") && p.length > 1)
						set(p[1]);
					else if (p[0].equals("list"))
						list();
					else if (p[0].length() > 0)
						help();
				} catch (RuntimeException e) {
					System.out.println("error: " + e.getMessage());
				}
			}
		} catch (IOException e) {
		}
	}

	void help() {
		System.out.println("commands: event UID SEVERITY(1-3) [type=N] [slot=B] TEXT | set UID KIND ID key=value ... "
				+ "(KIND device takes no ID; an element of a unit: UNIT/ID) | list | quit");
	}

	synchronized void list() {
		for (List<Map<String, String>> d : devices) {
			for (Map<String, String> v : d)
				System.out.println((v.get("").equals("device") ? "" : "  ") + line(v));
			System.out.println("  events: " + events.get(num(d.get(0).get("uid"))).size());
		}
	}

	/** records an event for a device with the time now and the next index, and tells the watchers */
	synchronized void event(String a) throws IllegalArgumentException {
		String[] p = a.split("\\s+", 3);
		if (p.length < 3 || device("uid", p[0]) == null)
			throw new IllegalArgumentException("event UID SEVERITY TEXT, with the uid of a device in the file");
		int uid = num(p[0]), sev = num(p[1]), type = 1, slot = 0;
		if (sev < 1 || sev > 3)
			throw new IllegalArgumentException("severity is 1 (notification), 2 (warning) or 3 (alert)");
		String text = p[2];
		for (Matcher m; (m = Pattern.compile("^(type|slot)=(\\S+)\\s+").matcher(text)).find(); text = text.substring(m.end()))
			if (m.group(1).equals("type"))
				type = num(m.group(2));
			else
				slot = m.group(2).equalsIgnoreCase("B") ? 0x80 : 0;
		List<String[]> evts = events.get(uid);
		int index = evts.isEmpty() ? 1 : Integer.parseInt(evts.get(evts.size() - 1)[0]) + 1;
		String[] e = { "" + index, "" + System.currentTimeMillis(), "" + sev, "" + type, "" + slot,
				text.replace('\t', ' ') };
		try (FileWriter w = new FileWriter(eventFile, StandardCharsets.UTF_8, true)) {
			w.write(uid + "\t" + String.join("\t", e) + "\n");
		} catch (IOException x) {
			System.out.println("cannot keep the event in " + eventFile + ": " + x.getMessage());
		}
		evts.add(e);
		int told = 0;
		for (Map.Entry<Socket, Integer> w : watchers.entrySet())
			if (w.getValue() == uid)
				try {
					w.getKey().getOutputStream().write("NEW\n".getBytes(StandardCharsets.UTF_8));
					told++;
				} catch (IOException x) {
					drop(w.getKey());
				}
		System.out.println("event " + index + " of device " + uid + " recorded, " + told + " client(s) told");
	}

	/** changes fields of a device or of one of its components */
	synchronized void set(String a) {
		String[] p = a.split("\\s+");
		List<Map<String, String>> d = p.length > 2 ? device("uid", p[0]) : null;
		if (d == null)
			throw new IllegalArgumentException("set UID KIND ID key=value ..., with the uid of a device in the file");
		String kind = p[1].toLowerCase(), id = kind.equals("device") ? null : p[2];
		Map<String, String> target = null;
		String unit = null;
		int ordinal = 0;
		for (Map<String, String> v : d) {
			if (v.get("").equals("unit"))
				unit = v.get("id");
			if (!v.get("").equals(kind))
				continue;
			ordinal++;
			String own = v.containsKey("id") ? v.get("id") : "" + ordinal;
			if (ELEMENTS.contains(kind) && id.contains("/"))
				own = unit + "/" + own;
			if (id == null || id.equals(own)) {
				target = v;
				break;
			}
		}
		if (target == null)
			throw new IllegalArgumentException("device " + p[0] + " has no " + kind + " " + id);
		for (int i = id == null ? 2 : 3; i < p.length; i++) {
			String[] kv = p[i].split("=", 2);
			if (kv.length < 2 || kv[0].length() == 0 || kv[0].equals("uid") && id == null)
				throw new IllegalArgumentException("bad key=value: " + p[i]);
			target.put(kv[0].toLowerCase(), kv[1]);
		}
		System.out.println(line(target));
	}

	/** drops every connection and ends: to the RootAgent the controller goes down */
	synchronized void quit() {
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Socket s : clients)
			drop(s);
		System.out.println("agent stopped");
		System.exit(0);
	}
}
