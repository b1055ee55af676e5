package com.quadefen.Jnpc;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.quadefen.Jnpc.utl.ConfigHandler;

/**
 * Each notification service, enabled by command 12 in a RootAgent started with recipients in
 * ./config, delivers the dummy event (command 18); a service missing a required setting reports offline.
 */
public class NotifyServicesIITest {
	static final String DUMMY = "This is an event for testing the validity of notification methods";
	/**
	 * Module numbers as sent with command 12 and reported in notify 16.
	 */
	static final int BROADCAST = 4, FAX = 5, PAGER = 6, ICQ = 7, MSN = 8, SMS = 9, AUTODISCOVERY = 10;

	/** A new working folder whose ./config holds the defaults and the given lines. */
	static File folder(String... lines) throws Exception {
		File dir = Files.createTempDirectory("ra").toFile();
		// The default config text is private, so it is read by reflection.
		Field f = ConfigHandler.class.getDeclaredField("m_strDefaultCfg");
		f.setAccessible(true);
		StringBuilder hex = new StringBuilder();
		// PHONEHOME_ENABLED=Disable comes after the defaults; the file is uppercase hex, two
		// digits per byte, which config reads back.
		for (byte b : (f.get(new ConfigHandler(null)) + "PHONEHOME_ENABLED=Disable\n" + String.join("\n", lines) + "\n").getBytes())
			hex.append(String.format("%02X", b));
		Files.write(new File(dir, "config").toPath(), hex.toString().getBytes());
		return dir;
	}

	static String config(File dir) throws Exception {
		String hex = new String(Files.readAllBytes(new File(dir, "config").toPath()));
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return new String(b);
	}

	CfgClient root() throws Exception {
		CfgClient c = new CfgClient();
		// Longer than the 15 s of the constructor, since status waits read through this socket.
		c.sock.setSoTimeout(60000);
		assertEquals(0, CfgClient.num(c.login("root", "root"), 4, 2));
		return c;
	}

	/** Waits for service status notify 16 of module mod with the given status; returns its reason. */
	String status(CfgClient c, int mod, int st) throws Exception {
		for (;;) {
			// Notifies of other modules or statuses are consumed and dropped, not held.
			byte[] r = c.next(16, -1);
			if (CfgClient.num(r, 4, 4) == mod && CfgClient.num(r, 8, 2) == st)
				return new String(r, 12, CfgClient.num(r, 10, 2));
		}
	}

	/** Waits until file name in dir has n lines containing all the texts. */
	public static void line(File dir, String name, int n, String... texts) throws Exception {
		// At most 300 × 100 ms = 30 s, rereading the whole file each time.
		for (int i = 0; i < 300; i++, Thread.sleep(100)) {
			File f = new File(dir, name);
			if (f.exists() && Files.readAllLines(f.toPath()).stream().filter(l -> java.util.Arrays.stream(texts).allMatch(l::contains)).count() >= n)
				return;
		}
		throw new AssertionError(name + " has no " + n + " line(s) with " + String.join(", ", texts));
	}

	/** The stand-in RAID agent with stubs/devices.txt, its prompt on stdin, its output in dir/agent.log. */
	public static Process agent(File dir) throws Exception {
		Files.copy(Paths.get("stubs/devices.txt"), dir.toPath().resolve("devices.txt"));
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "standin.RaidAgent", "devices.txt").directory(dir)
				.redirectErrorStream(true).redirectOutput(new File(dir, "agent.log")).start();
		try {
			line(dir, "agent.log", 1, "stand-in on");
		} catch (AssertionError e) {
			// The process is destroyed so a failed start does not outlive the test.
			p.destroy();
			throw e;
		}
		return p;
	}

	@Test
	public void broadcastCallsRwallThroughThePortmapper() throws Exception {
		File dir = folder("BROADCAST_RECIPIENT1=127.0.0.1,1");
		// the recipient host's portmapper (UDP 111) and rwall server, on this machine
		try (DatagramSocket pm = new DatagramSocket(new InetSocketAddress("127.0.0.1", 111));
				DatagramSocket wall = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
				RootAgentRun ra = new RootAgentRun(dir).start(); CfgClient c = root()) {
			assertEquals(0, c.enable(BROADCAST, true));
			status(c, BROADCAST, 1);
			assertEquals(0, c.dummy());
			pm.setSoTimeout(20000);
			wall.setSoTimeout(20000);
			// Portmapper program 100000 version 2 procedure 3 (GETPORT), asked for rwall program
			// 100008 version 1 over protocol 17, UDP.
			ByteBuffer q = call(pm, 100000, 2, 3);
			assertArrayEquals(new int[] { 100008, 1, 17 }, new int[] { q.getInt(), q.getInt(), q.getInt() });
			reply(pm, q, wall.getLocalPort());
			q = call(wall, 100008, 1, 2);
			// The rwall message is an XDR string: 4-byte length, then the bytes.
			byte[] msg = new byte[q.getInt()];
			q.get(msg);
			reply(wall, q, -1);
			String text = new String(msg);
			assertTrue(text, text.contains(", IP ") && text.endsWith(", Name:Name, ID 1234, " + DUMMY));
		}
	}

	/** Receives one Sun RPC call, checks its program, version and procedure; returns it at the parameters. */
	static ByteBuffer call(DatagramSocket s, int prog, int vers, int proc) throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
		s.receive(p);
		// The sender must use a reserved port; 600..1023 are accepted.
		assertTrue("from a privileged port: " + p.getPort(), p.getPort() >= 600 && p.getPort() <= 1023);
		ByteBuffer b = ByteBuffer.wrap(p.getData(), 0, p.getLength());
		// The mark sits at the xid; the nine ints after it are the call header: message type 0
		// (call), RPC version 2, program, version, procedure, then empty credentials and verifier.
		b.mark();
		b.getInt();
		assertArrayEquals(new int[] { 0, 2, prog, vers, proc, 0, 0, 0, 0 },
				new int[] { b.getInt(), b.getInt(), b.getInt(), b.getInt(), b.getInt(), b.getInt(), b.getInt(), b.getInt(), b.getInt() });
		// Connecting makes the reply go back to the caller's port.
		s.connect(p.getSocketAddress());
		return b;
	}

	/** Answers the call: accepted, success, then the port when one is given. */
	static void reply(DatagramSocket s, ByteBuffer call, int port) throws Exception {
		call.reset();
		// Reply: xid, 1 (reply), 0 (accepted), empty verifier, 0 (success), then the port if one
		// is given: 28 bytes with it, 24 without.
		ByteBuffer r = ByteBuffer.allocate(28).putInt(call.getInt()).putInt(1).putInt(0).putInt(0).putInt(0).putInt(0);
		if (port >= 0)
			r.putInt(port);
		s.send(new DatagramPacket(r.array(), r.position()));
		// Disconnects so the next call can come from any port.
		s.disconnect();
	}

	@Test
	public void autoDiscoveryAddsTheAgentThatAnswersAndSwitchesOff() throws Exception {
		File dir = folder("AUTODISCOVERY_RANGE=127.0.0.1:127.0.0.1");
		Process agent = agent(dir);
		try (RootAgentRun ra = new RootAgentRun(dir).start(); CfgClient c = root()) {
			assertEquals(0, c.enable(AUTODISCOVERY, true));
			status(c, AUTODISCOVERY, 1);
			assertEquals("SVRMSG:svrMsg10_1", status(c, AUTODISCOVERY, 0));
			byte[] r;
			// Notifies 17 of other types are skipped until type 1; its device id at 6 must be 1.
			while (CfgClient.num(r = c.next(17, -1), 4, 2) != 1)
				;
			assertEquals(1, CfgClient.num(r, 6, 4));
			String cfg = config(dir);
			// The answering agent was written to the config, and discovery switched itself off.
			assertTrue(cfg, cfg.contains("AGENT_ADDR1=127.0.0.1\n") && cfg.contains("AUTODISCOVERY_ENABLED=Disable"));
			line(dir, "agent.log", 1, "watches device 1001");
		} finally {
			agent.destroy();
			agent.waitFor();
		}
	}

	@Test
	public void faxSendsThroughTheModem() throws Exception {
		File dir = folder("FAX_RECIPIENT1=5551001,1", "FAX_SEVERITY=2");
		try (RootAgentRun ra = new RootAgentRun(dir).start(); CfgClient c = root()) {
			assertEquals(0, c.enable(FAX, true));
			status(c, FAX, 1);
			assertEquals(5001, c.set("FAX_DEVICE", "3"));
			assertEquals(0, c.set("FAX_SEVERITY", "1")); // lowered while running: the dummy (1) is faxed
			assertEquals(0, c.dummy());
			line(dir, "modem.txt", 1, "FAX ttyS0 to 5551001: ", "ID 1234, [Notification]" + DUMMY);
		}
	}

	@Test
	public void pagerSendsTheDummyAndTheAgentsEvent() throws Exception {
		File dir = folder("PAGER_RECIPIENT1=5552002,1", "PAGER_RECIPIENT2=5552003,2", "AGENT_ADDR1=127.0.0.1");
		Process agent = agent(dir);
		try (RootAgentRun ra = new RootAgentRun(dir).start(); CfgClient c = root()) {
			assertEquals(0, c.enable(PAGER, true));
			status(c, PAGER, 1);
			assertEquals(0, c.dummy());
			line(dir, "modem.txt", 1, "PAGER ttyS0 to 5552002: ", DUMMY);
			line(dir, "out.log", 1, "DeviceHandler 127.0.0.1:1 data collected"); // 1001's events listened to
			try (OutputStream in = agent.getOutputStream()) {
				in.write("event 1001 3 Disk 2 failed\n".getBytes());
				in.flush();
				line(dir, "modem.txt", 1, "PAGER ttyS0 to 5552002: ", "Name:CtrlA, ID 1001, [Alert] Disk 2 failed");
				line(dir, "modem.txt", 1, "PAGER ttyS0 to 5552003: ", "Name:CtrlA, ID 1001, [Alert] Disk 2 failed");
				// one page each, the event once in each
				assertEquals(3, new String(Files.readAllBytes(new File(dir, "modem.txt").toPath())).split("Disk 2 failed", -1).length);
			}
		} finally {
			agent.destroy();
			agent.waitFor();
		}
	}

	@Test
	public void smsChangesThePinRestartsAndGoesOfflineOnABadPin() throws Exception {
		File dir = folder("SMS_RECIPIENT1=+15553003,1", "SMS_PINCODE=1111");
		try (RootAgentRun ra = new RootAgentRun(dir).start("-Dnpc.sim.pin=1111"); CfgClient c = root()) {
			assertEquals(0, c.enable(SMS, true));
			status(c, SMS, 1);
			assertEquals(0, c.dummy());
			line(dir, "modem.txt", 1, "SMS COM1 to +15553003: ", DUMMY);
			// 9003 rejects the two-digit pin without changing anything.
			assertEquals(9003, c.set("SMS_PINCODE", "12"));
			assertEquals(0, c.set("SMS_PINCODE", "2222"));
			line(dir, "modem.txt", 1, "SMS COM1: SIM PIN changed");
			// The pin change restarts the service: it goes offline, then online again.
			status(c, SMS, 0);
			status(c, SMS, 1);
			assertEquals(0, c.dummy());
			line(dir, "modem.txt", 2, "SMS COM1 to +15553003: ", DUMMY);
			assertEquals(0, c.enable(SMS, false));
			status(c, SMS, 0);
			// 3333 differs from the 2222 now set on the SIM, so the next start goes offline.
			assertEquals(0, c.set("SMS_PINCODE", "3333"));
			assertEquals(0, c.enable(SMS, true));
			status(c, SMS, 1);
			assertEquals("SVRMSG:svrMsg9_10", status(c, SMS, 0));
		}
	}

	@Test
	public void icqSendsAndGoesOfflineWithoutANumber() throws Exception {
		File dir = folder("ICQ_NUMBER=1234567", "ICQ_PASSWORD=pw", "ICQ_RECIPIENT1=7654321,1");
		try (RootAgentRun ra = new RootAgentRun(dir).start(); CfgClient c = root()) {
			assertEquals(0, c.enable(ICQ, true));
			status(c, ICQ, 1);
			assertEquals(0, c.dummy());
			line(dir, "icq.txt", 1, "ICQ from 1234567 to 7654321: ", DUMMY);
			assertEquals(0, c.enable(ICQ, false));
			status(c, ICQ, 0);
			assertFalse(ra.log().contains("ICQ logout fail")); // logged out once, by the stop
			assertEquals(0, c.set("ICQ_NUMBER", ""));
			assertEquals(0, c.enable(ICQ, true));
			assertEquals("SVRMSG:svrMsg7_10", status(c, ICQ, 0));
		}
	}

	@Test
	public void msnSendsAndGoesOfflineWithoutAHandle() throws Exception {
		File dir = folder("MSN_USERNAME=raid@example.org", "MSN_PASSWORD=pw", "MSN_RECIPIENT1=admin@example.org,1");
		try (RootAgentRun ra = new RootAgentRun(dir).start(); CfgClient c = root()) {
			assertEquals(0, c.enable(MSN, true));
			status(c, MSN, 1);
			assertEquals(0, c.dummy());
			line(dir, "msn.txt", 1, "MSN from raid@example.org to admin@example.org: ", DUMMY);
			assertEquals(0, c.enable(MSN, false));
			status(c, MSN, 0);
			assertEquals(0, c.set("MSN_USERNAME", ""));
			assertEquals(0, c.enable(MSN, true));
			assertEquals("SVRMSG:svrMsg8_10", status(c, MSN, 0));
		}
	}

	@Test
	public void autoDiscoveryWaitsTheRescanTimeSetWhileItRuns() throws Exception {
		File dir = folder("AUTODISCOVERY_RANGE=127.0.0.1:127.0.0.1");
		try (RootAgentRun ra = new RootAgentRun(dir).start(); CfgClient c = root()) {
			assertEquals(0, c.enable(AUTODISCOVERY, true));
			status(c, AUTODISCOVERY, 1);
			// one minute, in the unit ./config keeps: past the 30 s answer wait the service still runs
			assertEquals(0, c.set("AUTODISCOVERY_RESCAN_TIME", "1"));
			// 35 s is past the 30 s answer wait.
			Thread.sleep(35000);
			assertFalse(ra.log().contains("AutoDiscovery module stop"));
		}
	}

	@Test
	public void broadcastGivesUpOnRepliesToAnotherCall() throws Exception {
		File dir = folder("BROADCAST_RECIPIENT1=127.0.0.1,1");
		try (DatagramSocket pm = new DatagramSocket(new InetSocketAddress("127.0.0.1", 111));
				RootAgentRun ra = new RootAgentRun(dir).start(); CfgClient c = root()) {
			assertEquals(0, c.enable(BROADCAST, true));
			status(c, BROADCAST, 1);
			assertEquals(0, c.dummy());
			pm.setSoTimeout(20000);
			long t0 = System.currentTimeMillis();
			// each reply carries another xid: the call is sent again for the 60 s of a transaction, then given up
			try {
				for (;;) {
					ByteBuffer q = call(pm, 100000, 2, 3);
					Thread.sleep(200);
					q.reset();
					// The reply carries the call's xid plus 1 and only the reply type; its other
					// 20 bytes stay zero.
					pm.send(new DatagramPacket(ByteBuffer.allocate(28).putInt(q.getInt() + 1).putInt(1).array(), 28));
					pm.disconnect();
					// Once the resends stop for 3 s, the timeout ends the loop.
					pm.setSoTimeout(3000);
					// Resending must stop within 75 s.
					assertTrue("still resent", System.currentTimeMillis() - t0 < 75000);
				}
			} catch (java.net.SocketTimeoutException e) {
			}
			assertEquals(0, c.dummy());
			// After giving up, a new dummy event starts a fresh call.
			call(pm, 100000, 2, 3);
		}
	}
}
