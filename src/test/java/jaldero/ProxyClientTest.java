package jaldero;

import static jaldero.ProxyClient.le;
import static jaldero.ProxyClient.status;
import static org.junit.Assert.*;

import java.io.File;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.quadefen.Jnpc.RootAgentRun;
import com.quadefen.Jnpc.utl.FileConverter;

import tool.Tool;

/** The proxy client protocol and proxy sync of a started RootAgent monitoring the stand-in agent. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProxyClientTest {
	static final byte[] LOCAL = { 127, 0, 0, 1 };
	static File dir;
	static Process agent;
	static RootAgentRun ra;

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("proxy").toFile();
		File dev = new File(dir, "devices.txt");
		Files.copy(Paths.get("stubs/devices.txt"), dev.toPath());
		long t = System.currentTimeMillis();
		Files.write(Paths.get(dev + ".events"), ("1001\t1\t" + t + "\t2\t1\t0\tDisk 3 slow\n1001\t2\t" + t + "\t3\t1\t0\tFan 1 failed\n").getBytes());
		agent = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "standin.RaidAgent", dev.getPath(), "58632").redirectErrorStream(true)
				.redirectOutput(new File(dir, "agent.log")).start();
		ra = new RootAgentRun(new File(dir, "ra")).start();
	}

	@AfterClass
	public static void stop() throws Exception {
		ra.close();
		agent.destroy();
		agent.waitFor();
	}

	/** adds the stand-in agent (83) and waits until the live device list (80, byte 40 = 0) has its two devices */
	static InputMessage monitored(ProxyClient c, boolean add) throws Exception {
		if (add)
			assertEquals(350, status(c.call(83, LOCAL, 58632).msg));
		InputMessage a = null;
		// Polls for up to about 60 s until the answer holds two 16-byte entries: 44 + 32 bytes.
		for (int i = 0; i < 60 && (a = c.call(80, new byte[] { 0 })).msg.length < 44 + 32; i++)
			Thread.sleep(1000);
		assertEquals(44 + 32, a.msg.length);
		return a;
	}

	/** a client authenticated (85) as the built-in maintainer, as adding an agent or a proxy needs */
	static ProxyClient authenticated() throws Exception {
		ProxyClient c = new ProxyClient();
		// The third field is the length of the text that follows: 10 for "maintainer".
		assertEquals(350, status(c.call(85, 0, 1, 10, "maintainer").msg));
		return c;
	}

	static String text(byte[] b) {
		return new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	/**
	 * Tests run in name order and share one RootAgent. Test a leaves root's password as "new",
	 * which is why later tests log in as the maintainer.
	 */
	@Test
	public void a_authenticateAndPassword() throws Exception {
		try (ProxyClient c = new ProxyClient()) {
			// 345 means a refused login. 370 means the request needs a login first.
			assertEquals(345, status(c.call(85, 0, 0, 3, "bad").msg));
			assertEquals(370, status(c.call(86, 0, 0, 3, "new").msg));
			assertEquals(370, status(c.call(84, new byte[] { 10, 0, 0, 3 }).msg));
			assertEquals(370, status(c.call(83, LOCAL, 58632).msg));
			byte[] r = c.call(85, 0, 0, 4, "root").msg;
			assertEquals(350, status(r));
			// the key is the client's address encrypted with the proxy's RSA key, bytes reversed
			byte[] k = new byte[r[40]];
			for (int i = 0; i < k.length; i++)
				k[i] = r[44 + k.length - 1 - i];
			assertEquals(BigInteger.valueOf(Tool.getLong(LOCAL, 0, 4)), new RSA().decrypt(new BigInteger(k)));
			assertEquals(370, status(c.call(86, 0, 1, 1, "x").msg));
			assertEquals(350, status(c.call(86, 0, 0, 3, "new").msg));
			assertEquals(348, status(c.call(99).msg));
			// Request id 77 with a spoilt CRC is answered with 351.
			assertEquals(351, status(c.send(ProxyClient.request(80, 77, new byte[1], true)).msg));
			// a request in two pieces, the second joined to a next request: each is answered
			byte[] q = ProxyClient.request(99, 78, new byte[3], false), q2 = ProxyClient.request(99, 79, new byte[0], false);
			// 30 bytes is less than the 40-byte header. The pause lets the piece arrive alone
			// before the rest and the next request come in one write.
			c.out.write(q, 0, 30);
			c.out.flush();
			Thread.sleep(300);
			c.out.write(ProxyClient.le(Arrays.copyOfRange(q, 30, q.length), q2));
			assertEquals(348, status(c.answer(78).msg));
			assertEquals(348, status(c.answer(79).msg));
			// The CRC check still gives 350 when the buffer holds 4 bytes past the message.
			assertEquals(350, new InputMessage(Arrays.copyOf(q, q.length + 4), q.length + 4).checkHeaderCRC());
		}
		try (ProxyClient c = new ProxyClient()) {
			assertEquals(370, status(c.call(86, 0, 0, 4, "root").msg));
			assertEquals(345, status(c.call(85, 0, 0, 4, "root").msg));
			assertEquals(350, status(c.call(85, 0, 0, 3, "new").msg));
		}
	}

	@Test
	public void b_addProxyAndPrimaryAgent() throws Exception {
		File proxys = new File(ra.dir, "proxy.txt");
		try (ProxyClient c = authenticated()) {
			assertEquals(350, status(c.call(84, new byte[] { 10, 0, 0, 2 }).msg));
			String saved = new String(Files.readAllBytes(proxys.toPath()));
			assertEquals("10.0.0.2", saved.trim());
			// Adding the same proxy again is answered 350 but leaves proxy.txt as it was.
			assertEquals(350, status(c.call(84, new byte[] { 10, 0, 0, 2 }).msg));
			assertEquals(saved, new String(Files.readAllBytes(proxys.toPath())));

			byte[] r = monitored(c, true).msg;
			// Adding an agent that is already monitored is also answered 350.
			assertEquals(350, status(c.call(83, LOCAL, 58632).msg));
			Set<Integer> uids = new HashSet<Integer>();
			for (int i = 0; i < 2; i++) {
				uids.add(Tool.getInt(r, 44 + 16 * i, 4));
				assertEquals("127.0.0.1", Tool.getIPString(r, 48 + 16 * i));
				assertEquals(58632, Tool.getInt(r, 52 + 16 * i, 2));
			}
			assertEquals(new HashSet<Integer>(java.util.Arrays.asList(1001, 1002)), uids);
			File ini = new File(dir, "config.ini");
			FileConverter.main(new String[] { new File(ra.dir, "config").getPath(), ini.getPath() });
			String cfg = new String(Files.readAllBytes(ini.toPath()));
			// The saved binary config, converted to text, must list the agent exactly once.
			assertTrue(cfg, cfg.contains("AGENT_ADDR1=127.0.0.1") && !cfg.contains("AGENT_ADDR2"));
		}
	}

	@Test
	public void c_deviceReads() throws Exception {
		try (ProxyClient c = authenticated()) {
			monitored(c, true);
			byte[] r = c.call(80, new byte[] { 1 }).msg;
			assertEquals(44 + 32, r.length);
			// The sum checks for both uids in either order.
			assertEquals(1001 + 1002, Tool.getInt(r, 44, 4) + Tool.getInt(r, 60, 4));

			// 1 | 8 << 8 = 0x0801 = 2049. 9 | 9 << 8 = 0x0909 below is refused with 357.
			r = c.call(87, 1001, 1 | 8 << 8).msg;
			assertEquals(350, status(r));
			assertEquals(1001, Tool.getInt(r, 44, 4));
			assertTrue(text(r).contains("RA-3000 Stand-in"));
			assertEquals(349, status(c.call(87, 4242, 1 | 8 << 8).msg));
			assertEquals(357, status(c.call(87, 1001, 9 | 9 << 8).msg));

			// each device handler gathers its error data a moment after it starts
			for (int i = 0; i < 30 && Tool.getInt(r = c.call(88, 0, 0).msg, 46, 2) < 2; i++)
				Thread.sleep(1000);
			assertEquals(350, status(r));
			assertEquals(2, Tool.getInt(r, 46, 2));
			assertEquals(1001 + 1002, Tool.getInt(r, 48, 4) + Tool.getInt(r, 56, 4));

			// the events the agent kept while away are logged a moment after the devices appear
			for (int i = 0; i < 30 && Tool.getInt(r = c.call(81, 1001).msg, 44, 4) < 2; i++)
				Thread.sleep(1000);
			assertEquals(350, status(r));
			assertEquals(2, Tool.getInt(r, 44, 4));
			assertEquals(349, status(c.call(81, 4242).msg));

			r = c.call(9, 1001, 2).msg;
			assertEquals(350, status(r));
			assertEquals(2, Tool.getInt(r, 44, 4));
			assertTrue(text(r).contains("Fan 1 failed"));
			assertEquals(349, status(c.call(9, 4242, 1).msg));
			r = c.call(9, 1001, 99).msg; // past the last record: the agent's error is answered
			assertEquals(44, r.length);
			assertEquals(355, status(r));

			// 355 is answered until the data is ready, so the loop retries for up to 30 s.
			for (int i = 0; i < 30 && status(r = c.call(106, 1001, 0, 0).msg) == 355; i++)
				Thread.sleep(1000);
			assertEquals(350, status(r));
			assertEquals(1, Tool.getInt(r, 48, 4));
			assertTrue(text(r).contains("RA-3000 Stand-in"));
			assertEquals(348, status(c.call(106, 1001, 1, 0).msg));
			assertEquals(349, status(c.call(106, 4242, 0, 0).msg));
		}
	}

	@Test
	public void d_syncPacketAddsAgentsAndProxysComeBack() throws Exception {
		// Restarted on the same folder, so earlier devices' logs are still on disk.
		ra.close();
		ra.start();
		try (ProxyClient c = new ProxyClient()) {
			// the first request after a start: the size of a device logged before it
			assertEquals(350, status(c.call(81, 1001).msg));
		}
		ra.close();
		// A new folder with no agent or proxy configured: only the sync packet below can add the
		// agent.
		ra = new RootAgentRun(new File(dir, "ra2")).start();
		byte[] p = new byte[10];
		p[0] = (byte) 0xfa;
		p[1] = (byte) 0xae;
		p[2] = 1;
		// The packet holds 0xFA 0xAE and a 1 at byte 2, then the 6 sync bytes of the job at offset
		// 4.
		System.arraycopy(new ConnectJob("127.0.0.1", 58632, false).toSyncByte(), 0, p, 4, 6);
		try (DatagramSocket so = new DatagramSocket()) {
			so.send(new DatagramPacket(p, p.length, InetAddress.getByName("127.0.0.1"), JaldeRo.LISTEN_PORT));
		}
		try (ProxyClient c = new ProxyClient()) {
			monitored(c, false);
		}
		File proxys = new File(ra.dir, "proxy.txt");
		String saved = new String(Files.readAllBytes(proxys.toPath()));
		assertEquals("127.0.0.1", saved.trim());
		ra.close();
		ra.start();
		try (ProxyClient c = authenticated()) {
			// After a restart, proxy.txt is loaded again, so adding the same proxy leaves the file
			// unchanged.
			assertEquals(350, status(c.call(84, LOCAL).msg));
		}
		assertEquals(saved, new String(Files.readAllBytes(proxys.toPath())));
	}
}
