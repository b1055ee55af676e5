package com.quadefen.Jnpc;

import static com.quadefen.Jnpc.CfgClient.num;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import com.quadefen.Jnpc.utl.FileConverter;

/** The configuration client commands of ConfigUpdate.RequestHandler, against the started RootAgent. */
public class ConfigProtocolTest {
	/** Packet body from byte 4: Integer = 2 bytes, Long = 4 bytes, String = its bytes, byte[] as is. */
	static byte[] pk(Object... parts) throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (Object p : parts) {
			// A Long takes 4 bytes and any other Number 2, so the (long) casts in calls decide the
			// layout: pk(3L, "ab") gives 03 00 00 00 61 62.
			byte[] b = p instanceof byte[] ? (byte[]) p : p instanceof String ? ((String) p).getBytes() : new byte[p instanceof Long ? 4 : 2];
			if (!(p instanceof byte[] || p instanceof String))
				CfgClient.put(b, 0, ((Number) p).intValue(), b.length);
			o.write(b);
		}
		return o.toByteArray();
	}

	static byte[] u16(String s) throws Exception {
		// Java's "UTF-16" puts a 2-byte byte order mark in front, and lengths taken from these
		// arrays count it.
		return s.getBytes("UTF-16");
	}

	static int st(byte[] r) {
		return num(r, 4, 2);
	}

	/** Sends cmd with the given minor version and returns the status of its answer. */
	static int ask(CfgClient c, int minor, int cmd, Object... parts) throws Exception {
		// Only this packet goes out with the given minor; the default is back before the answer is
		// awaited.
		c.minor = minor;
		c.send(cmd, pk(parts));
		c.minor = 1;
		return st(c.read(cmd));
	}

	/** Command 8 in the minor 1 layout: token, key, value. */
	static int set(CfgClient c, int token, String key, String value) throws Exception {
		// Lengths are key.length() and value.length(), so they match the bytes only for
		// single-byte text; both offsets are sent as 0.
		return ask(c, 1, 8, (long) token, key.length(), 0, value.length(), 0, key, value);
	}

	/** Command 0x20: the value of key. */
	static String get(CfgClient c, String key) throws Exception {
		c.send(0x20, pk(key.length(), key));
		byte[] r = c.read(0x20);
		// The value's length is at byte 8 and its text starts at 10.
		return new String(r, 10, num(r, 8, 2));
	}

	/** Reads packets until one of each command has come (their order is not fixed); the answers must be 0. */
	static byte[][] first(CfgClient c, int... cmds) throws Exception {
		byte[][] got = new byte[cmds.length][];
		// Packets of other commands are dropped, and one packet fills every still-empty slot with
		// its command; only the first command's answer is checked.
		for (int n = 0; n < cmds.length;) {
			byte[] r = c.read();
			for (int i = 0; i < cmds.length; i++)
				if (got[i] == null && num(r, 2, 2) == cmds[i]) {
					got[i] = r;
					n++;
				}
		}
		assertEquals(0, st(got[0]));
		return got;
	}

	/** PHONEHOME, enabled by default, fails to start here (no company etc.), sends notify 16 and logs with remote notify: waits for it. */
	static void settled(RootAgentRun ra) throws Exception {
		// Waits at most 10 s and goes on silently if the line never comes.
		for (int i = 0; i < 100 && !ra.log().contains("PHONEHOME initial failed"); i++)
			Thread.sleep(100);
	}

	static File dir() throws Exception {
		return Files.createTempDirectory("ra").toFile();
	}

	static String configText(File dir) throws Exception {
		File txt = new File(dir, "config.ini");
		// FileConverter takes the stored config first and the text file to write second.
		FileConverter.main(new String[] { new File(dir, "config").getPath(), txt.getPath() });
		return new String(Files.readAllBytes(txt.toPath()));
	}

	@Test
	public void readsSettings() throws Exception {
		try (RootAgentRun ra = new RootAgentRun(dir()).start(); CfgClient c = new CfgClient()) {
			c.send(7, pk(0L, 20, 0, "AGENT_ADMIN_PASSWORD")); // before login: ignored
			c.send(1, CfgClient.fields(0, "root", "root"));
			byte[] r;
			// The server handles a client's packets in order, so no answer to command 7 may come
			// before the login's answer.
			while (num(r = c.read(), 2, 2) != 1)
				assertNotEquals(7, num(r, 2, 2));
			c.send(7, pk(0L, 20, 0, "AGENT_ADMIN_PASSWORD"));
			r = c.read(7);
			assertEquals("root", new String(r, 12, num(r, 8, 2)));
			// Command 7 sent with minor 2 is answered 0xfffe.
			assertEquals(0xfffe, ask(c, 2, 7, 0L, 20, 0, "AGENT_ADMIN_PASSWORD"));
			assertEquals("58634", get(c, "AGENT_CFG_UPDATE_PORT"));
			// An unknown key comes back as an empty value, not as an error.
			assertEquals("", get(c, "NO_SUCH_KEY"));
			c.send(10, new byte[0]);
			r = c.read(10);
			// Command 10 returns the whole config as hex text, two digits per byte.
			String hex = new String(r, 10, num(r, 8, 2));
			byte[] text = new byte[hex.length() / 2];
			for (int i = 0; i < text.length; i++)
				text[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			assertTrue(new String(text).contains("AGENT_CFG_UPDATE_PORT=58634"));
			try (CfgClient g = new CfgClient()) { // a guest reads no setting and changes none
				assertEquals(0, st(g.login("guest", "")));
				g.send(0x20, pk(20, "AGENT_ADMIN_PASSWORD"));
				g.send(8, pk(0L, 20, 0, 1, 0, "AGENT_ADMIN_PASSWORD", "x"));
				g.send(11, pk(0L));
				// Command 11 goes last and is answered, so if no 0x20 or 8 answer came before it,
				// the guest's read and change were ignored.
				while (num(r = g.read(), 2, 2) != 11)
					assertFalse(num(r, 2, 2) == 0x20 || num(r, 2, 2) == 8);
			}
			assertEquals("root", get(c, "AGENT_ADMIN_PASSWORD"));
		}
	}

	@Test
	public void setsCreatesAndChecksValues() throws Exception {
		File dir = dir();
		try (RootAgentRun ra = new RootAgentRun(dir).start()) {
			try (CfgClient c = new CfgClient()) {
				c.login("root", "root");
				assertEquals(0, set(c, 2, "SNMP_SEVERITY", "2"));
				assertEquals("2", get(c, "SNMP_SEVERITY"));
				// Code 4 rejects a value out of range or malformed; 1 and 3 below reject a
				// recipient or agent address already in use.
				assertEquals(4, set(c, 2, "SNMP_SEVERITY", "7"));
				assertEquals(4, set(c, 2, "SNMP_ENABLED", "yes"));
				assertEquals(4, set(c, 2, "SNMP_LOCAL_HOST", "10.0.0.300"));
				assertEquals(4, set(c, 3, "EMAIL_SMTP_PORT", "25a"));
				assertEquals(4, set(c, 3, "EMAIL_SENDER_MAIL_BOX", "a@b@c"));
				assertEquals(0, set(c, 2, "SNMP_RECIPIENT1", "10.0.0.1,2"));
				assertEquals(1, set(c, 2, "SNMP_RECIPIENT2", "10.0.0.1,3"));
				assertEquals(4, set(c, 2, "SNMP_RECIPIENT2", "10.0.0.300,3"));
				assertEquals(0, set(c, 0, "AGENT_ADDR1", "127.0.0.5"));
				assertEquals(3, set(c, 0, "AGENT_ADDR2", "127.0.0.5"));
				assertEquals(4, set(c, 0, "AGENT_ADDR2", "300.1.2.3"));
				assertEquals(4, set(c, 0, "AGENT_ADDR2", "bad..addr"));
				// SMS and fax checks answer codes of their own: 9002..9005 and 5001.
				assertEquals(9002, set(c, 9, "SMS_PINCODE", "0123"));
				assertEquals(9003, set(c, 9, "SMS_PINCODE", "12"));
				assertEquals(9004, set(c, 9, "SMS_PINCODE", "12345"));
				assertEquals(9005, set(c, 9, "SMS_COM_PORT", "3"));
				assertEquals(5001, set(c, 5, "FAX_DEVICE", "7"));
				// minor 2 layout: "old\nnew"; a recipient is "value\rseverity" and gets the next number
				assertEquals(0, ask(c, 2, 8, 2L, 13, 0, 3, 0, "SNMP_SEVERITY", "2\n3"));
				assertEquals("3", get(c, "SNMP_SEVERITY"));
				assertEquals(4, ask(c, 2, 8, 2L, 13, 0, 3, 0, "SNMP_SEVERITY", "3\n0"));
				// The key without a number and an empty old value add a recipient under the next
				// free number, here 2.
				assertEquals(0, ask(c, 2, 8, 2L, 14, 0, 11, 0, "SNMP_RECIPIENT", "\n10.0.0.7\r1"));
				assertEquals("10.0.0.7,1", get(c, "SNMP_RECIPIENT2"));
				assertEquals(4, ask(c, 2, 8, 2L, 14, 0, 13, 0, "SNMP_RECIPIENT", "\n10.0.0.300\r1"));
				assertEquals(3, ask(c, 2, 8, 0L, 10, 0, 10, 0, "AGENT_ADDR", "\n127.0.0.5"));
				assertEquals(4, ask(c, 2, 8, 0L, 11, 0, 7, 0, "AGENT_ADDR2", "\n10.0.7"));
				// Every attempt to set AGENT_ADDR2 above was refused, so it was never written.
				assertEquals("", get(c, "AGENT_ADDR2"));
				// Command 0x21 creates a key the defaults lack: its two lengths, then key and
				// value.
				assertEquals(0, ask(c, 1, 0x21, 7, 5, "MY_NOTE", "hello"));
				assertEquals("hello", get(c, "MY_NOTE"));
				assertEquals(0, set(c, 0, "AGENT_ADMIN_PASSWORD", "pw2"));
			}
			try (CfgClient c = new CfgClient()) {
				// 101 rejects the old password; 100 means the first root session still counts,
				// since only one root is let in at a time.
				assertEquals(101, st(c.login("root", "root")));
				int r = st(c.login("root", "pw2"));
				for (int i = 0; i < 50 && r == 100; i++, Thread.sleep(100)) // the first root's close not seen yet
					r = st(c.login("root", "pw2"));
				assertEquals(0, r);
			}
			String text = configText(dir);
			for (String s : new String[] { "AGENT_ADMIN_PASSWORD=pw2", "SNMP_SEVERITY=3", "SNMP_RECIPIENT2=10.0.0.7,1", "MY_NOTE=hello", "AGENT_ADDR1=127.0.0.5" })
				assertTrue(s, text.contains(s));
		}
	}

	@Test
	public void deletesAndRenumbers() throws Exception {
		File dir = dir();
		try (RootAgentRun ra = new RootAgentRun(dir).start(); CfgClient c = new CfgClient()) {
			c.login("root", "root");
			for (int i = 1; i <= 3; i++) {
				set(c, 3, "EMAIL_RECIPIENT" + i, "u" + i + "@x.org," + i);
				set(c, 0, "AGENT_ADDR" + i, "127.0.0." + (10 + i));
			}
			// Deleting renumbers the rest: recipients 2 and 3 become 1 and 2, and the last number
			// disappears from the file.
			assertEquals(0, ask(c, 1, 13, 3L, 16, 0, "EMAIL_RECIPIENT1"));
			assertEquals(0, ask(c, 1, 13, 0L, 11, 0, "AGENT_ADDR2"));
			// Deleting a number that does not exist answers 1.
			assertEquals(1, ask(c, 1, 13, 0L, 11, 0, "AGENT_ADDR7"));
			assertEquals("u2@x.org,2", get(c, "EMAIL_RECIPIENT1"));
			assertEquals("u3@x.org,3", get(c, "EMAIL_RECIPIENT2"));
			assertEquals("", get(c, "EMAIL_RECIPIENT3"));
			assertEquals("127.0.0.13", get(c, "AGENT_ADDR2"));
			String text = configText(dir);
			assertTrue(text.contains("EMAIL_RECIPIENT2=u3@x.org,3"));
			assertFalse(text.contains("AGENT_ADDR3"));
		}
	}

	@Test
	public void modulesAndServiceEnable() throws Exception {
		try (RootAgentRun ra = new RootAgentRun(dir()).start(); CfgClient c = new CfgClient()) {
			settled(ra); // its failure notify 16 must not be taken for AUTODISCOVERY's
			c.login("root", "root");
			c.send(6, pk(3L));
			byte[] r = c.read(6);
			// Command 6 names a module; the name's length is at 8 and the text at 12.
			assertEquals("Email", new String(r, 12, num(r, 8, 2)));
			set(c, 10, "AUTODISCOVERY_RANGE", "127.0.0.1:127.0.0.1");
			set(c, 10, "AUTODISCOVERY_RESCAN_TIME", "5");
			// Command 12 on module 10 with 1: answer 12 and status notify 16 come in either order,
			// so [1] is the notify.
			c.send(12, pk(10L, 1));
			r = first(c, 12, 16)[1];
			// The notify carries the module at 4 and the status at 8.
			assertEquals(10, num(r, 4, 4));
			assertEquals(1, num(r, 8, 2));
			c.send(11, pk(10L));
			// Command 11 reports the status at byte 12: 1 running, 0 stopped, 2 for module 0.
			assertEquals(1, num(c.read(11), 12, 2));
			c.send(5, new byte[0]);
			r = c.read(5);
			// 12 bytes hold exactly one running module, the number at 8.
			assertEquals(12, r.length);
			assertEquals(10, num(r, 8, 4));
			c.send(12, pk(10L, 0));
			r = first(c, 12, 16)[1];
			assertEquals(10, num(r, 4, 4));
			assertEquals(0, num(r, 8, 2));
			c.send(11, pk(10L));
			assertEquals(0, num(c.read(11), 12, 2));
			// Minor 2 answers 0xfffe; a switch value other than 0 or 1 answers 0xffff.
			assertEquals(0xfffe, ask(c, 2, 12, 10L, 1));
			assertEquals(0xffff, ask(c, 1, 12, 10L, 5));
			c.send(11, pk(0L));
			assertEquals(2, num(c.read(11), 12, 2));
			// No answer is read; the loop below logs in again until root is let in, at most 50
			// times.
			c.send(12, pk(99L, 1)); // no such module: the command fails, the client is ended and root is free again
			int login = -1;
			for (int i = 0; i < 50 && login != 0; i++)
				try (CfgClient d = new CfgClient()) {
					login = st(d.login("root", "root"));
				}
			assertEquals(0, login);
		}
	}

	@Test
	public void pluginsReceiveTheDummyEventAndStay() throws Exception {
		File dir = dir();
		File plugin = new File(dir, "plugin"), got = new File(plugin, "got.txt");
		try (RootAgentRun ra = new RootAgentRun(dir).start()) {
			File prog = new File(plugin, "rec.sh");
			// The script appends each argument on its own line to got.txt in its working folder.
			Files.write(prog.toPath(), "#!/bin/sh\nprintf '%s\\n' \"$@\" >> got.txt\n".getBytes());
			prog.setExecutable(true);
			try (CfgClient c = new CfgClient()) {
				c.login("root", "root");
				c.send(0x50, new byte[0]);
				byte[] r = c.read(0x50);
				// Command 0x50 lists the plugin folder's programs: count at 8, first name length
				// at 10, name at 12.
				assertEquals(1, num(r, 8, 2));
				assertEquals("rec.sh", new String(r, 12, num(r, 10, 2)));
				// Registering the same plugin twice answers 50000.
				assertEquals(0, ask(c, 1, 0x51, 5, 3, 6, "Rec 1", "rec", "rec.sh"));
				assertEquals(50000, ask(c, 1, 0x51, 5, 3, 6, "Rec 1", "rec", "rec.sh"));
				assertEquals(0, ask(c, 1, 0x53, 3, 5, "rec", "alice"));
				assertEquals(0, ask(c, 1, 0x53, 3, 3, "rec", "bob"));
				// A receiver for an unknown plugin answers 200.
				assertEquals(200, ask(c, 1, 0x53, 3, 1, "zzz", "x"));
				// Bob is removed again, so the event reaches alice only: six event lines plus one
				// receiver line make the 7 awaited below.
				assertEquals(0, ask(c, 1, 0x54, 3, 3, "rec", "bob"));
				assertEquals(0, ask(c, 1, 18));
			}
			for (int i = 0; i < 100 && !(got.exists() && Files.readAllLines(got.toPath()).size() >= 7); i++)
				Thread.sleep(100);
			assertEquals(Arrays.asList("uid=123", "model=Model-100", "ip=127.0.0.1", "ctrlName=DummyCtlr", "severity=1", "evtStr=Dummy Event String", "recv=alice"),
					Files.readAllLines(got.toPath()));
		}
		// Same folder, new RootAgent: the registration must have outlived the restart.
		try (RootAgentRun ra = new RootAgentRun(dir).start(); CfgClient c = new CfgClient()) {
			c.login("root", "root");
			c.send(0x55, new byte[0]);
			byte[] r = c.read(0x55);
			assertEquals(1, num(r, 8, 2));
			// Each string carries a 2-byte length before it: name 3 bytes at 12, description 5 at
			// 17, program 6 at 24.
			assertEquals("recRec 1rec.sh", new String(r, 12, 3) + new String(r, 17, 5) + new String(r, 24, 6));
			c.send(0x56, pk(3, "rec"));
			r = c.read(0x56);
			assertEquals(1, num(r, 8, 2));
			assertEquals("alice", new String(r, 12, num(r, 10, 2)));
			assertEquals(0, ask(c, 1, 0x52, 3, "rec"));
			c.send(0x55, new byte[0]);
			assertEquals(0, num(c.read(0x55), 8, 2));
			assertFalse(configText(dir).contains("plugin_rec"));
		}
	}

	@Test
	public void encryptedValuesKeptAcrossRestart() throws Exception {
		File dir = dir();
		try (RootAgentRun ra = new RootAgentRun(dir).start(); CfgClient c = new CfgClient()) {
			c.login("root", "root");
			assertEquals(0, ask(c, 1, 0x30, 2, 0, 1, 4, 6, "SMTP", "secret", 0, 3, 5, "FOO", "hello"));
			assertEquals(0xfffe, ask(c, 1, 0x31, 1, 4, "SMTP"));
		}
		// Properties.store writes the carriage return between flag and value as \r.
		assertTrue(new String(Files.readAllBytes(new File(dir, "encrypt.ini").toPath())).contains("SMTP=1\\rsecret"));
		try (RootAgentRun ra = new RootAgentRun(dir).start(); CfgClient c = new CfgClient()) {
			c.login("root", "root");
			c.minor = 0;
			// Minor 0 layout: key count, then each key's 2-byte length and bytes; BAR was never
			// stored.
			c.send(0x31, pk(3, 4, "SMTP", 3, "FOO", 3, "BAR"));
			byte[] r = c.read(0x31);
			// The entries start at 10, 20 and 29: a flag byte, then the value's length 2 bytes on
			// and the value 4 bytes on; BAR's length at 31 is 0.
			assertEquals(3, num(r, 8, 2));
			assertEquals(1, r[10]);
			assertEquals("secret", new String(r, 14, num(r, 12, 2)));
			assertEquals(0, r[20]);
			assertEquals("hello", new String(r, 24, num(r, 22, 2)));
			assertEquals(0, num(r, 31, 2));
		}
	}

	@Test
	public void groupsInSettingIni() throws Exception {
		File dir = dir();
		byte[] g = u16("Grüppe"), a1 = u16("10.1.1.1"), a2 = u16("10.1.1.2"), k = u16("Group");
		try (RootAgentRun ra = new RootAgentRun(dir).start(); CfgClient c = new CfgClient()) {
			c.login("root", "root");
			// 0xffff while no group has been added.
			assertEquals(0xffff, ask(c, 1, 0x60));
			assertEquals(0, ask(c, 1, 0x61, g.length, g));
			assertEquals(0, ask(c, 1, 0x63, g.length, a1.length, g, a1));
			assertEquals(0, ask(c, 1, 0x63, g.length, a2.length, g, a2));
			assertEquals(0, ask(c, 1, 0x64, g.length, a2.length, g, a2));
			assertEquals(0, ask(c, 1, 0x65, a1.length, k.length, g.length, a1, k, g));
			c.send(0x60, new byte[0]);
			byte[] r = c.read(0x60);
			// The ini comes back in UTF-8 although the names went out in UTF-16; its length has 4
			// bytes at 8, the text starts at 12.
			String ini = new String(r, 12, num(r, 8, 4), "UTF-8");
			assertEquals("[=GroupListSection=]\r\nGrüppe=\r\n\r\n[Grüppe]\r\n10.1.1.1=\r\n\r\n[10.1.1.1]\r\nGroup=Grüppe\r\n\r\n", ini);
			assertEquals(0, ask(c, 1, 0x62, g.length, g));
			// Deleting the group drops its section and its members' sections, leaving only the
			// list section header.
			assertEquals("[=GroupListSection=]", new String(Files.readAllBytes(new File(dir, "setting.ini").toPath())).trim());
		}
	}

	@Test
	public void improperStatusSavedAndPushedBack() throws Exception {
		File dir = dir();
		Process agent = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"standin.RaidAgent", new File("stubs/devices.txt").getAbsolutePath()).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "agent.log")).start();
		try (RootAgentRun ra = new RootAgentRun(dir).start(); CfgClient c = new CfgClient()) {
			RootAgentRun.waitPort(58632, true);
			c.minor = 2;
			// The minor 2 login carries four more numbers after its fields; 0x10 asks for the
			// health check.
			c.send(1, pk(CfgClient.fields(0, "root", "root"), 0x10, 0, 0, 0)); // asks for health check
			assertEquals(0, st(c.read(1)));
			assertEquals(0, ask(c, 1, 0x75, 1L, 12, 4, "abcd"));
			assertEquals(0xfffe, ask(c, 0, 0x75, 2L, 12, 4, "abcd"));
			// The file is written after the answer, so it is polled for up to 5 s.
			File hc1 = new File(dir, "file/hc1"); // written after the answer
			for (int i = 0; i < 50 && hc1.length() < 4; i++)
				Thread.sleep(100);
			assertEquals("abcd", new String(Files.readAllBytes(hc1.toPath())));
			assertFalse(new File(dir, "file/hc2").exists());
			set(c, 0, "AGENT_ADDR1", "127.0.0.1"); // the stand-in agent's device id 1 joins the monitoring
			c.send(3, new byte[0]);
			byte[] r;
			// Notifies 17 of other types are skipped until type 4; the device id is at 10 and the
			// saved data at 30.
			do
				r = c.read(17);
			while (num(r, 4, 2) != 4);
			assertEquals(1, num(r, 10, 4));
			assertEquals("abcd", new String(r, 30, 4));
		} finally {
			agent.destroy();
			agent.waitFor();
		}
	}

	@Test
	public void remoteLogReachesRootThatAskedForIt() throws Exception {
		try (RootAgentRun ra = new RootAgentRun(dir()).start(); CfgClient c = new CfgClient(); CfgClient g = new CfgClient()) {
			settled(ra);
			c.minor = g.minor = 2;
			// 0x08 asks for the remote log; the guest asks too, but only the root may receive it.
			c.send(1, pk(CfgClient.fields(0, "root", "root"), 0x08, 0, 0, 0));
			assertEquals(0, st(c.read(1)));
			g.send(1, pk(CfgClient.fields(0, "guest", ""), 0x08, 0, 0, 0));
			assertEquals(0, st(g.read(1)));
			c.minor = 1;
			// "x" is no agent number, so the set fails and the error is logged and pushed as 0x70.
			c.send(8, pk(0L, 11, 0, 9, 0, "AGENT_ADDRx", "127.0.0.9")); // agent number error, logged with remote notify
			byte[] r = first(c, 8, 0x70)[1];
			assertEquals(0, r[4]);
			// Byte 5 holds the log level, the message length is at 18 and the text at 20.
			assertEquals(NpcMain.LOG_ERR, r[5]);
			assertEquals(100, num(r, 6, 2));
			assertEquals("Agent number error, configuration update abort", new String(r, 20, num(r, 18, 2)));
			// Nothing may reach the guest within 1 s: only the timeout passes.
			g.sock.setSoTimeout(1000);
			try {
				fail("guest got " + num(g.read(), 2, 2));
			} catch (java.net.SocketTimeoutException expected) {
			}
		}
	}

	@Test
	public void dummyEventAfterAServiceStopWasAsked() throws Exception {
		try (RootAgentRun ra = new RootAgentRun(dir()).start(); CfgClient c = new CfgClient(); java.net.ServerSocket smtp = new java.net.ServerSocket(0)) {
			settled(ra);
			c.login("root", "root");
			for (String[] kv : new String[][] { { "EMAIL_SMTP_SERVER", "127.0.0.1" }, { "EMAIL_SMTP_PORT", "" + smtp.getLocalPort() },
					{ "EMAIL_SENDER_MAIL_BOX", "ra@x.org" }, { "EMAIL_RECIPIENT1", "ops@x.org,1" } })
				assertEquals(0, set(c, 3, kv[0], kv[1]));
			assertEquals(0, c.enable(3, true));
			// next holds the enable's answer 12 and takes module 3's status notify.
			c.next(16, 3);
			assertEquals(0, c.dummy());
			smtp.setSoTimeout(15000);
			smtp.accept(); // the start's probe
			// The listener never greets, so this mail stays in progress while the module is
			// switched off.
			smtp.accept(); // the mail, which waits for a greeting that never comes
			assertEquals(0, c.enable(3, false)); // taken out at once, its flag still set while it waits
			assertEquals(0, c.dummy());
		}
	}
}
