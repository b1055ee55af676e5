package com.quadefen.Jnpc;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The RootAgent monitors the stand-in RAID agent (standin.RaidAgent, two devices) and forwards its events. */
public class MonitorTest {
	File dir, log1;
	Process agent;
	RootAgentRun ra;
	CfgClient c;
	java.util.List<byte[]> got = new java.util.ArrayList<>();

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("mon").toFile();
		// Two devices: uid 1001 (id 1) with a disk, logical drive, unit and fan, and uid 1002 (id
		// 2) without components.
		Files.write(new File(dir, "devices.txt").toPath(), ("device uid=1001 id=1 model=\"RA-3000 S\" name=CtrlA fw=349\n"
				+ "disk id=1 slot=1 channel=1 status=1 size=1000 ld=10\nld id=10 size=1000 name=Data\n"
				+ "unit id=0 type=2 sn=SN-A\nfan id=1 status=0 primary=1\n"
				+ "device uid=1002 id=2 model=RA-2000 name=CtrlB fw=347\n").getBytes());
		// The event log lives per device uid under the agent's address.
		log1 = new File(dir, "ra/proxy/log/127.0.0.1/1001.log");
		startAgent();
		ra = new RootAgentRun(new File(dir, "ra")).start();
		c = new CfgClient();
		c.login("root", "root");
		c.send(3, new byte[0]);
		// The answer to command 3 is taken here so the tests' reads start after it.
		read(3);
	}

	@After
	public void tearDown() throws Exception {
		if (agent != null) {
			agent.destroy();
			agent.waitFor();
		}
		if (c != null)
			c.close();
		if (ra != null)
			ra.close();
	}

	void startAgent() throws Exception {
		agent = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "standin.RaidAgent", "devices.txt").directory(dir).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "agent.log"))).start();
		// The agent counts as ready once its port 58632 accepts connections.
		RootAgentRun.waitPort(58632, true);
	}

	void type(String line) throws Exception {
		agent.getOutputStream().write((line + "\n").getBytes());
		agent.getOutputStream().flush();
	}

	/** command 8 (key, value) or 13 (key) on AGENT_ADDR1; returns the answer code */
	int agentAddr(String value) throws Exception {
		String k = "AGENT_ADDR1";
		byte[] b = new byte[(value == null ? 8 : 12) + k.length() + (value == null ? 0 : value.length())];
		CfgClient.put(b, 4, k.length(), 2);
		if (value != null) {
			CfgClient.put(b, 8, value.length(), 2);
			System.arraycopy(value.getBytes(), 0, b, 12 + k.length(), value.length());
		}
		System.arraycopy(k.getBytes(), 0, b, value == null ? 8 : 12, k.length());
		c.send(value == null ? 13 : 8, b);
		return CfgClient.num(read(value == null ? 13 : 8), 4, 2);
	}

	/** the first packet of command cmd not read yet, within a minute */
	byte[] read(int cmd) throws Exception {
		// The deadline is checked only between reads, and one c.read can block up to the 15 s
		// socket timeout.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; got.add(c.read()))
			for (byte[] b : got)
				if (CfgClient.num(b, 2, 2) == cmd && got.remove(b))
					return b;
		throw new AssertionError("no packet " + cmd);
	}

	/** AGENT_ADDR1=127.0.0.1; returns when both devices are connected and their events listened to (after the first ping) */
	void connect(int n) throws Exception {
		if (n == 1)
			assertEquals(0, agentAddr("127.0.0.1"));
		// One connect notify per device; type 1 is connected, and uids 1001 + 1002 = 2003 in
		// either order.
		int[] a = connectNotify(), b = connectNotify();
		assertEquals(1, a[0]);
		assertEquals(1, b[0]);
		assertEquals(2003, a[1] + b[1]);
		// n is the how-many-th connection in this test; split with -1 gives one more piece than
		// occurrences, so more than n pieces means at least n.
		waitFor(() -> ra.log().split("DeviceHandler 127.0.0.1:1 data collected", -1).length > n);
	}

	/** the connect notify: type, uid */
	int[] connectNotify() throws Exception {
		byte[] n = read(14);
		assertEquals("127.0.0.1", new String(n, 12, CfgClient.num(n, 10, 2)));
		return new int[] { CfgClient.num(n, 4, 2), CfgClient.num(n, 6, 4) };
	}

	/** the text of the next event notify */
	String eventNotify() throws Exception {
		byte[] n = read(4);
		return new String(n, 16, CfgClient.num(n, 12, 2));
	}

	String controllers() throws Exception {
		c.send(9, new byte[0]);
		byte[] r = read(9);
		// Count at 8, then 2-byte lengths each followed by their text, from byte 10; the result
		// reads "count,field,field,...".
		StringBuilder s = new StringBuilder().append(CfgClient.num(r, 8, 2));
		for (int p = 10; p < r.length; p += 2 + CfgClient.num(r, p, 2))
			s.append(',').append(new String(r, p + 2, CfgClient.num(r, p, 2)));
		return s.toString();
	}

	void waitFor(java.util.concurrent.Callable<Boolean> ok) throws Exception {
		// At most 400 × 100 ms = 40 s.
		for (int i = 0; i < 400 && !ok.call(); i++)
			Thread.sleep(100);
		assertTrue(ok.call());
	}

	@Test
	public void agentAddrConnectsListsAndNotifies() throws Exception {
		connect(1);
		// Type 1 sets bit 1 and type 2 bit 2, so 3 means both have come.
		int seen = 0; // custom notify 17, category 2: error info (type 1), component info (type 2)
		for (long end = System.currentTimeMillis() + 60000; seen != 3 && System.currentTimeMillis() < end;) {
			byte[] n = read(17);
			if (CfgClient.num(n, 4, 2) == 2 && CfgClient.num(n, 6, 2) <= 2)
				seen |= CfgClient.num(n, 6, 2);
		}
		assertEquals(3, seen);
		assertTrue(log1.exists() && new File(dir, "ra/proxy/log/127.0.0.1/1002.log").exists());
		String list = controllers();
		assertTrue(list, list.startsWith("2,") && list.contains("RA-3000 S,CtrlA,1001,127.0.0.1")
				&& list.contains("RA-2000,CtrlB,1002,127.0.0.1"));
	}

	@Test
	public void eventReachesClientLogAndPlugin() throws Exception {
		File plugin = new File(dir, "ra/plugin/p.sh"), out = new File(dir, "ra/plugin/out.txt");
		Files.write(plugin.toPath(), "#!/bin/sh\necho \"$@\" >> out.txt\n".getBytes());
		plugin.setExecutable(true);
		// Lengths 4, 2 and 4 give description "desc", name "p1" and program "p.sh".
		c.send(0x51, new byte[] { 4, 0, 2, 0, 4, 0, 'd', 'e', 's', 'c', 'p', '1', 'p', '.', 's', 'h' });
		assertEquals(0, CfgClient.num(read(0x51), 4, 2));
		for (String r : new String[] { "r1", "r2" }) {
			c.send(0x53, new byte[] { 2, 0, 2, 0, 'p', '1', (byte) r.charAt(0), (byte) r.charAt(1) });
			assertEquals(0, CfgClient.num(read(0x53), 4, 2));
		}
		connect(1);
		long size = log1.length();
		type("event 1001 3 disk 2 failed");
		String e = eventNotify();
		assertTrue(e, e.matches("127\\.0\\.0\\.1,1001,\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d,1,3,1,\\d+,disk 2 failed"));
		// Each event adds a 160-byte record to the device log.
		waitFor(() -> log1.length() == size + 160);
		waitFor(() -> out.exists() && Files.readAllLines(out.toPath()).size() == 2);
		String args = "uid=1001 model=RA-3000 S ip=127.0.0.1 ctrlName=CtrlA severity=3 evtStr=disk 2 failed recv=r";
		for (String l : Files.readAllLines(out.toPath()))
			assertTrue(l, l.startsWith(args));
	}

	@Test
	public void agentDownReportedAndMissedEventRecovered() throws Exception {
		connect(1);
		type("event 1001 1 before");
		assertTrue(eventNotify().endsWith(",before"));
		type("quit");
		agent.waitFor();
		// One disconnect notify, type 2, per device.
		assertEquals(2, connectNotify()[0]);
		assertEquals(2, connectNotify()[0]);
		// the agent kept 2000 events of 1001 while down, 1002 has 1300 disks: its connect notify comes while 1001's handler forwards them
		StringBuilder missed = new StringBuilder(), disks = new StringBuilder();
		for (int i = 2; i <= 2001; i++) {
			// Sequence numbers 2..2001 follow the event typed before the stop; the time lies a
			// second ahead.
			missed.append("1001\t" + i + "\t" + (System.currentTimeMillis() + 1000) + "\t2\t1\t0\tmissed " + i + "\n");
			if (i <= 1301)
				disks.append("disk id=" + i + " slot=" + i + " channel=1 status=1 size=1000\n");
		}
		Files.write(new File(dir, "devices.txt.events").toPath(), missed.toString().getBytes(), StandardOpenOption.APPEND);
		Files.write(new File(dir, "devices.txt").toPath(), disks.toString().getBytes(), StandardOpenOption.APPEND);
		startAgent();
		connect(2);
		for (int i = 2; i <= 2001; i++) {
			String e = eventNotify();
			assertTrue(e, e.matches(".*," + i + ",2,1,\\d+,missed " + i));
		}
		type("event 1001 1 after");
		assertTrue(eventNotify().endsWith(",after"));
		// 1 event before, 2000 missed and 1 after: 2002 × 160 = 320320 bytes.
		waitFor(() -> log1.length() == 2002 * 160);
		assertEquals(0, agentAddr(null));
	}

	@Test
	public void deletedAgentAddrStopsMonitoring() throws Exception {
		connect(1);
		assertEquals(0, agentAddr(null));
		waitFor(() -> controllers().equals("0"));
		type("event 1001 3 unseen");
		// A fixed 2 s for an event that must not be logged.
		Thread.sleep(2000);
		assertEquals(0, log1.length());
	}

	@Test
	public void wrongAddressIsNotValid() throws Exception {
		assertEquals(0, agentAddr("127.0.0.2"));
		waitFor(() -> ra.log().contains("connectjob finsh:127.0.0.2 port 58632 try:0 pass:false"));
		assertEquals("0", controllers());
		assertFalse(new File(dir, "ra/proxy/log/127.0.0.2").exists());
		// The RootAgent process must survive an address that never answers.
		assertTrue(ra.proc.isAlive());
	}
}
