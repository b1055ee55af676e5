package com.quadefen.Jnpc;

import static org.junit.Assert.*;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.junit.Test;

import com.quadefen.Jnpc.utl.FileConverter;

/**
 * A master RootAgent (here) and a backup (in a network namespace of its own, joined by a
 * veth pair: 10.88.0.1 here, 10.88.0.2 there). Needs root and iproute2's ip.
 */
public class RedundancyTest {
	static final String NS = "ra8red";

	/**
	 * Runs ip with the given arguments on the test's own console. A nonzero exit fails the test,
	 * with the full command line as the message.
	 */
	static void ip(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "ip";
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		assertEquals(String.join(" ", cmd), 0, p.waitFor());
	}

	/**
	 * A fresh folder whose redundant.ini lists both veth addresses in the same order for either
	 * role. Config sync runs every 2 s, which the 6.5 s window below is measured against.
	 */
	static File unit(String role) throws Exception {
		File d = Files.createTempDirectory("ra" + role).toFile();
		Files.write(new File(d, "redundant.ini").toPath(), ("ENABLE=1\nREDUNDANCY1=10.88.0.1\nREDUNDANCY2=10.88.0.2\n"
				+ "REDUNDANCY_CFG_SYNC_SEC=2\nREDUNDANCY_ROLE=" + role + "\n").getBytes());
		return d;
	}

	/**
	 * Polls up to 300 times, 100 ms apart, so about 30 s. An exception from c counts as "not yet",
	 * e.g. a config file that is not written yet.
	 */
	static void waitFor(String what, Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 300; i++, Thread.sleep(100))
			try {
				if (c.call())
					return;
			} catch (Exception e) {
			}
		fail(what);
	}

	/**
	 * Turns the binary config into text by writing cfg + ".ini" next to it, then reads that file
	 * back.
	 */
	static String text(File cfg) throws Exception {
		File ini = new File(cfg.getPath() + ".ini");
		FileConverter.main(new String[] { cfg.getPath(), ini.getPath() });
		return new String(Files.readAllBytes(ini.toPath()));
	}

	/**
	 * True once anything accepts a connection on the backup's 58634. A backup in standby does not.
	 */
	static boolean backupServes() {
		try (Socket s = new Socket("10.88.0.2", 58634)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Body for command 8: key length at 4, 16 at 6, value length at 8, 16 + key length at 10, then
	 * key and value from 12. For "SNMP_COMMUNITY"/"synced" this gives 32 bytes with fields 14, 16,
	 * 6, 30.
	 */
	static byte[] set(String key, String value) {
		byte[] k = key.getBytes(), v = value.getBytes(), b = new byte[12 + k.length + v.length];
		CfgClient.put(b, 4, k.length, 2);
		CfgClient.put(b, 6, 16, 2);
		CfgClient.put(b, 8, v.length, 2);
		CfgClient.put(b, 10, 16 + k.length, 2);
		System.arraycopy(k, 0, b, 12, k.length);
		System.arraycopy(v, 0, b, 12 + k.length, v.length);
		return b;
	}

	@Test
	public void backupSyncsTakesOverAndHandsBack() throws Exception {
		// Added before the try, so the finally deletes only a namespace that exists.
		ip("netns", "add", NS);
		Process agent = null;
		try {
			ip("link", "add", "ra8red0", "type", "veth", "peer", "name", "ra8red1", "netns", NS);
			ip("addr", "add", "10.88.0.1/24", "dev", "ra8red0");
			ip("link", "set", "ra8red0", "up");
			ip("-n", NS, "addr", "add", "10.88.0.2/24", "dev", "ra8red1");
			ip("-n", NS, "link", "set", "ra8red1", "up");
			ip("-n", NS, "link", "set", "lo", "up");
			File a = unit("master"), b = unit("backup"), synced = new File(b, "config.new");
			Files.write(new File(b, "devices.txt").toPath(), "device uid=1001 id=1 model=RA name=CtrlA fw=349\n".getBytes());
			agent = new ProcessBuilder("ip", "netns", "exec", NS, Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
					"-cp", System.getProperty("java.class.path"), "standin.RaidAgent", "devices.txt").directory(b).start();
			try (RootAgentRun backup = new RootAgentRun(b)) {
				backup.netns = NS;
				backup.start(); // back to back with the master, as the README starts them
				try (RootAgentRun master = new RootAgentRun(a).start(); CfgClient c = new CfgClient()) {
					assertEquals(0, CfgClient.num(c.login("root", "root"), 4, 2));
					c.send(8, set("SNMP_COMMUNITY", "synced"));
					assertEquals(0, CfgClient.num(c.read(8), 4, 2));
					c.send(12, new byte[] { 4, 0, 0, 0, 1, 0 }); // Broadcast on
					assertEquals(0, CfgClient.num(c.read(12), 4, 2));
					assertEquals(0, c.set("AGENT_ADDR1", "127.0.0.1"));
					waitFor("service status kept", () -> text(new File(a, "config")).contains("REDUNDANCY_MOD_CURRENT_STATUS=16"));
					int from = backup.log().length(); // one config request each 2 s: its connect and the master's release start one thread
					Thread.sleep(6500);
					String requests = backup.log().substring(from);
					// split gives one more piece than there are matches, so this allows at most 4
					// lines in 6.5 s. About 3 are expected at one request every 2 s.
					assertTrue(requests, requests.split("Listener alive").length <= 5);
					backup.close();
					synced.delete();
					backup.start(); // a restarted backup is accepted and synced again
					waitFor("config.new on the backup", () -> text(synced).contains("SNMP_COMMUNITY=synced")
							&& text(synced).contains("REDUNDANCY_MOD_CURRENT_STATUS=16"));
					// The synced backup must still be in standby, not serving.
					assertFalse("backup in standby", backupServes());
					int at = backup.log().length(); // the master stops just after a keep-alive of the backup
					waitFor("keep-alive", () -> backup.log().indexOf("Send redundant alive", at) > 0);
				}
				int at = backup.log().length();
				waitFor("backup takes over", RedundancyTest::backupServes);
				try (RootAgentRun master = new RootAgentRun(a).start()) { // and comes back at once
					waitFor("backup hands back", () -> !backupServes());
					assertTrue(master.log().contains("CMD_CHANGE_TO_BACKUP_UNIT ack got"));
					assertTrue(text(new File(a, "config")).contains("SNMP_COMMUNITY=synced"));
					waitFor("the old connection's writer stops", () -> backup.log().indexOf("The ServerWrite exception", at) > 0);
					Thread.sleep(4000); // the backup checks for its master every 3 s
					assertFalse("only the master serves", backupServes() || backup.log().indexOf("Redundant server online",
							backup.log().indexOf("The ServerWrite exception", at)) > 0);
				}
				int at2 = backup.log().length();
				// This time the master is not restarted, so the backup keeps the service.
				waitFor("backup takes over", RedundancyTest::backupServes);
				waitFor("backup's service", () -> backup.log().indexOf("Broadcast module start", at2) > 0);
				assertTrue(text(new File(b, "config")).contains("SNMP_COMMUNITY=synced"));
				try (CfgClient d = new CfgClient("10.88.0.2")) {
					d.login("root", "root");
					d.send(3, new byte[0]);
					d.next(3, -1);
					waitFor("agent monitored", () -> backup.log().indexOf("DeviceHandler 127.0.0.1:1 data collected", at2) > 0);
					agent.getOutputStream().write("event 1001 3 disk 2 failed\n".getBytes());
					agent.getOutputStream().flush();
					byte[] n = d.read();
					// Reads notifies until one with type 4 at offset 2 arrives, for at most 30 s.
					for (long end = System.currentTimeMillis() + 30000; CfgClient.num(n, 2, 2) != 4; n = d.read())
						assertTrue("event notify", System.currentTimeMillis() < end);
					// The event text starts at 16, and its length is at 12.
					assertTrue(new String(n, 16, CfgClient.num(n, 12, 2)).endsWith(",disk 2 failed"));
					assertEquals(0, d.dummy());
				}
			}
		} finally {
			if (agent != null)
				agent.destroy();
			// Runs even when the test fails. Deleting the namespace removes ra8red1 and, with it,
			// its veth peer ra8red0.
			ip("netns", "del", NS);
		}
	}

	@Test
	public void masterWithoutItsBackupListedStartsAlone() throws Exception {
		File d = Files.createTempDirectory("ra").toFile();
		Files.write(new File(d, "redundant.ini").toPath(), "ENABLE=1\nREDUNDANCY1=10.88.0.2\n".getBytes());
		try (RootAgentRun ra = new RootAgentRun(d).start()) {
			assertTrue(ra.log(), ra.log().contains("work in single mode"));
		}
	}
}
