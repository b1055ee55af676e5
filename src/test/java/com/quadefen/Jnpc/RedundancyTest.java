package com.quadefen.Jnpc;

import static org.junit.Assert.*;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;

import com.quadefen.Jnpc.utl.FileConverter;

/**
 * Job A7: a master RootAgent (here) and a backup (in a network namespace of its own, joined by a
 * veth pair: 10.88.0.1 here, 10.88.0.2 there). Needs root and iproute2's ip.
 */
public class RedundancyTest {
	static final String NS = "ra8red";

	static void ip(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "ip";
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		assertEquals(String.join(" ", cmd), 0, p.waitFor());
	}

	static File unit(String role) throws Exception {
		File d = Files.createTempDirectory("ra" + role).toFile();
		Files.write(new File(d, "redundant.ini").toPath(), ("ENABLE=1\nREDUNDANCY1=10.88.0.1\nREDUNDANCY2=10.88.0.2\n"
				+ "REDUNDANCY_CFG_SYNC_SEC=2\nREDUNDANCY_ROLE=" + role + "\n").getBytes());
		return d;
	}

	static void waitFor(String what, Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 300; i++, Thread.sleep(100))
			try {
				if (c.call())
					return;
			} catch (Exception e) {
			}
		fail(what);
	}

	static String text(File cfg) throws Exception {
		File ini = new File(cfg.getPath() + ".ini");
		FileConverter.main(new String[] { cfg.getPath(), ini.getPath() });
		return new String(Files.readAllBytes(ini.toPath()));
	}

	static boolean backupServes() {
		try (Socket s = new Socket("10.88.0.2", 58634)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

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
		ip("netns", "add", NS);
		try {
			ip("link", "add", "ra8red0", "type", "veth", "peer", "name", "ra8red1", "netns", NS);
			ip("addr", "add", "10.88.0.1/24", "dev", "ra8red0");
			ip("link", "set", "ra8red0", "up");
			ip("-n", NS, "addr", "add", "10.88.0.2/24", "dev", "ra8red1");
			ip("-n", NS, "link", "set", "ra8red1", "up");
			ip("-n", NS, "link", "set", "lo", "up");
			File a = unit("master"), b = unit("backup");
			try (RootAgentRun backup = new RootAgentRun(b)) {
				backup.netns = NS;
				try (RootAgentRun master = new RootAgentRun(a).start(); CfgClient c = new CfgClient()) {
					assertEquals(0, CfgClient.num(c.login("root", "root"), 4, 2));
					c.send(8, set("SNMP_COMMUNITY", "synced"));
					assertEquals(0, CfgClient.num(c.read(8), 4, 2));
					c.send(12, new byte[] { 4, 0, 0, 0, 1, 0 }); // Broadcast on
					assertEquals(0, CfgClient.num(c.read(12), 4, 2));
					waitFor("service status kept", () -> text(new File(a, "config")).contains("REDUNDANCY_MOD_CURRENT_STATUS=16"));
					backup.start();
					File synced = new File(b, "config.new");
					waitFor("config.new on the backup", () -> text(synced).contains("SNMP_COMMUNITY=synced")
							&& text(synced).contains("REDUNDANCY_MOD_CURRENT_STATUS=16"));
					assertFalse("backup in standby", backupServes());
				}
				waitFor("backup takes over", RedundancyTest::backupServes);
				waitFor("backup's service", () -> backup.log().contains("Broadcast module start"));
				assertTrue(text(new File(b, "config")).contains("SNMP_COMMUNITY=synced"));

				try (RootAgentRun master = new RootAgentRun(a).start()) {
					waitFor("backup hands back", () -> !backupServes());
					assertTrue(master.log().contains("CMD_CHANGE_TO_BACKUP_UNIT ack got"));
					assertTrue(text(new File(a, "config")).contains("SNMP_COMMUNITY=synced"));
				}
			}
		} finally {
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
