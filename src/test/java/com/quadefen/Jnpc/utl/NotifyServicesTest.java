package com.quadefen.Jnpc.utl;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.junit.Test;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.quadefen.Jnpc.CfgClient;
import com.quadefen.Jnpc.NotifyServicesIITest;
import com.quadefen.Jnpc.RootAgentRun;

import jakarta.mail.internet.MimeMessage;

/** The notification services of a RootAgent, enabled by command 12 and set by command 8, deliver to receivers on loopback. */
public class NotifyServicesTest {
	/**
	 * Command code of the status notify that command 12 is followed by.
	 */
	static final int STATUS = 0x10;

	/** A root client. */
	static class Cli extends CfgClient {
		Cli() throws IOException {
			assertEquals(0, num(login("root", "root"), 4, 2));
		}

		/** Command 12 switching module id on; then the first status notify of that module. */
		byte[] enable(int id) throws IOException {
			assertEquals(0, enable(id, true));
			return next(STATUS, id);
		}
	}

	/**
	 * Status sits at 8. reason() reads its length at 10 and the text from 12.
	 */
	static int status(byte[] notify) {
		return CfgClient.num(notify, 8, 2);
	}

	static String reason(byte[] notify) {
		return new String(notify, 12, CfgClient.num(notify, 10, 2));
	}

	static File dir() throws IOException {
		return Files.createTempDirectory("ra").toFile();
	}

	/** A RootAgent in folder d, once the phone-home service that the default config enables has failed for want of a company (while it fails, dummyUpdate may find it flagged on but gone). */
	static RootAgentRun start(File d) throws Exception {
		RootAgentRun ra = new RootAgentRun(d).start();
		// Waits up to 15 s for that failure line, then returns anyway.
		for (int i = 0; i < 150 && !ra.log().contains("Service PHONEHOME initial failed"); i++)
			Thread.sleep(100);
		return ra;
	}

	/** The TLVs in b from off to end, each as {tag, value...}. */
	static List<byte[]> ber(byte[] b, int off, int end) {
		List<byte[]> r = new ArrayList<>();
		while (off < end) {
			int tag = b[off++] & 0xff, len = b[off++] & 0xff;
			if (len > 0x80)
				for (int n = len & 0x7f, k = len = 0; k < n; k++)
					len = len << 8 | b[off++] & 0xff;
			byte[] v = new byte[len + 1];
			v[0] = (byte) tag;
			System.arraycopy(b, off, v, 1, len);
			r.add(v);
			off += len;
		}
		return r;
	}

	/**
	 * The children of a constructed TLV that ber returned, skipping its tag byte.
	 */
	static List<byte[]> inner(byte[] tlv) {
		return ber(tlv, 1, tlv.length);
	}

	/**
	 * The first byte splits into two arcs by /40 and %40. The rest are base 128, with the high bit
	 * marking continuation. For example 2B 06 01 04 01 8D 32 gives 1.3.6.1.4.1.1714.
	 */
	static String oid(byte[] v) {
		StringBuilder s = new StringBuilder((v[1] & 0xff) / 40 + "." + (v[1] & 0xff) % 40);
		for (int i = 2, n = 0; i < v.length; i++) {
			n = n << 7 | v[i] & 0x7f;
			if ((v[i] & 0x80) == 0) {
				s.append('.').append(n);
				n = 0;
			}
		}
		return s.toString();
	}

	/** The mails the server got, once there are n of them (GreenMail's own wait miscounts when users are set). */
	static MimeMessage[] mails(GreenMail gm, int n) throws InterruptedException {
		for (int i = 0; i < 150 && gm.getReceivedMessages().length < n; i++)
			Thread.sleep(100);
		assertEquals(n, gm.getReceivedMessages().length);
		return gm.getReceivedMessages();
	}

	/**
	 * The value bytes as an unsigned number. For example {0x02, 0x01, 0x2C} gives 300.
	 */
	static long uint(byte[] v) {
		return new BigInteger(1, java.util.Arrays.copyOfRange(v, 1, v.length)).longValue();
	}

	@Test
	public void snmpTrapReachesReceiver() throws Exception {
		// Port 162 is below 1024, so binding it needs root on Linux.
		try (DatagramSocket rcv = new DatagramSocket(new InetSocketAddress("127.0.0.1", 162));
				RootAgentRun ra = start(dir()); Cli c = new Cli()) {
			rcv.setSoTimeout(15000);
			// SNMP_LOCAL_HOST is empty by default: the trap service comes up, then stops with its reason
			assertEquals(1, status(c.enable(2)));
			byte[] off = c.next(STATUS, 2);
			assertEquals(0, status(off));
			assertEquals("SVRMSG:svrMsg2_1", reason(off));

			assertEquals(0, c.set("SNMP_LOCAL_HOST", "127.0.0.1"));
			assertEquals(0, c.set("SNMP_COMMUNITY", "i5comm"));
			assertEquals(0, c.set("SNMP_SPECIFIC_TRAP_ID", "300"));
			assertEquals(0, c.set("SNMP_RECIPIENT1", "127.0.0.1,1"));
			assertEquals(1, status(c.enable(2)));
			long t0 = System.currentTimeMillis();
			// The 3 s sleep makes the trap's uptime at least 300 hundredths of a second. secs adds
			// 2 s of slack to the upper bound.
			Thread.sleep(3000);
			assertEquals(0, c.dummy());
			DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
			rcv.receive(p);
			long secs = (System.currentTimeMillis() - t0) / 1000 + 2;

			// SNMPv1 message: version 0, community, then the Trap-PDU with tag 0xA4.
			List<byte[]> msg = inner(ber(p.getData(), 0, p.getLength()).get(0));
			assertEquals(0, uint(msg.get(0)));
			assertEquals("i5comm", new String(msg.get(1), 1, msg.get(1).length - 1));
			assertEquals((byte) 0xA4, msg.get(2)[0]);
			List<byte[]> pdu = inner(msg.get(2));
			assertEquals("1.3.6.1.4.1.1714", oid(pdu.get(0)));
			assertArrayEquals(new byte[] { 0x40, 127, 0, 0, 1 }, pdu.get(1));
			assertEquals(6, uint(pdu.get(2)));
			assertEquals(300, uint(pdu.get(3)));
			long ticks = uint(pdu.get(4));
			assertTrue("uptime " + ticks, ticks >= 300 && ticks <= secs * 100);
			// The first variable binding of the list: its OID, then its value.
			List<byte[]> bind = inner(inner(pdu.get(5)).get(0));
			assertEquals("1.3.6.1.4.1.1714.2.1.1", oid(bind.get(0)));
			String text = new String(bind.get(1), 1, bind.get(1).length - 1);
			assertTrue(text, text.contains("Name:Name, ID 1234, [Notification]This is an event for testing"));
		}
	}

	@Test
	public void emailReachesSmtpServerWithAuth() throws Exception {
		GreenMail gm = new GreenMail(new ServerSetup(2525, "127.0.0.1", "smtp"))
				.withConfiguration(GreenMailConfiguration.aConfig().withUser("ra@test.example", "ra", "pw5")
				.withUser("ops@test.example", "ops", "x").withUser("boss@test.example", "boss", "x"));
		gm.start();
		try (RootAgentRun ra = start(dir()); Cli c = new Cli()) {
			byte[] off = c.enable(3);
			assertEquals(0, status(off));
			assertEquals("SVRMSG:svrMsg3_1", reason(off));

			String[][] kv = { { "EMAIL_SMTP_SERVER", "127.0.0.1" }, { "EMAIL_SMTP_PORT", "2525" },
					{ "EMAIL_SENDER_MAIL_BOX", "ra@test.example" }, { "EMAIL_SMTP_AUTH_ACCOUNT", "ra" },
					{ "EMAIL_SMTP_AUTH_PASSWORD", "pw5" }, { "EMAIL_SUBJECT", "RAID alarm" },
					{ "EMAIL_RECIPIENT1", "ops@test.example,1" }, { "EMAIL_RECIPIENT2", "boss@test.example,1" } };
			for (String[] x : kv)
				assertEquals(x[0], 0, c.set(x[0], x[1]));
			assertEquals(1, status(c.enable(3)));
			assertEquals(0, c.dummy());
			MimeMessage[] m = mails(gm, 2);
			assertEquals(2, m.length);
			assertEquals("ra@test.example", m[0].getFrom()[0].toString());
			assertTrue(m[0].getSubject(), m[0].getSubject().startsWith("RAID alarm, Name:Name, UID 1234, IP "));
			String body = GreenMailUtil.getBody(m[0]);
			assertTrue(body, body.contains("[Notification]This is an event for testing"));
			assertTrue(ra.log().contains("C> AUTH "));
			assertTrue(ra.log().contains("S> 235"));
			assertFalse(ra.log().contains("cHc1") || ra.log().contains("AHJhAHB3NQ==")); // no Base64 credentials in the log
			// a recipient's severity that is no number: the client still gets its answer and keeps its session
			c.set("EMAIL_RECIPIENT2", "boss@test.example,high");
			assertEquals(0, c.dummy());
			assertEquals(0, c.set("EMAIL_RECIPIENT3", "ra@test.example")); // no severity: 0, as ./config is read
		} finally {
			gm.stop();
		}
	}

	@Test
	public void jnpcLogWritesFileAndMailsIt() throws Exception {
		GreenMail gm = new GreenMail(new ServerSetup(2526, "127.0.0.1", "smtp"));
		gm.start();
		File d = dir(), f = new File(d, "jnpclog.txt");
		try {
			try (RootAgentRun ra = start(d); Cli c = new Cli()) {
				// no LOG_SMTP: the log does not start and the file stays empty
				assertEquals(0, c.set("LOG_SEND_PERIOD", "2"));
				assertEquals(0, status(c.enable(3)));
				assertTrue(ra.log().contains("Jnpc Log start failed"));
				assertFalse(new String(Files.readAllBytes(f.toPath())).contains(" Email:SMTP server is not exist!"));

				String[][] kv = { { "LOG_SMTP", "127.0.0.1" }, { "LOG_SMTP_PORT", "2526" },
						{ "LOG_SENDER_MAIL_BOX", "ra@test.example" }, { "LOG_RECEIVER", "ops@test.example" },
						{ "LOG_ENABLED", "Enable" }, { "LOG_SEND_PERIOD", "3" } };
				for (String[] x : kv)
					assertEquals(x[0], 0, c.set(x[0], x[1]));
				assertEquals(0, status(c.enable(3)));
				String text = new String(Files.readAllBytes(f.toPath()));
				assertTrue(text, text.contains(" Email:SMTP server is not exist!"));
			}
			// LOG_ENABLED=Enable in ./config starts it with the next start
			try (RootAgentRun ra = start(d); Cli c = new Cli()) {
				assertTrue(ra.log().contains("Jnpc Log start, duration is 3 hour(s)"));
				// command 12 on module 1 stops and starts the log
				byte[] b = new byte[6];
				// Command 12 body: module id in the first 4 bytes, then byte 4 is 0 for off and 1
				// for on.
				CfgClient.put(b, 0, 1, 4);
				c.send(12, b);
				assertEquals(0, CfgClient.num(c.next(12, -1), 4, 2));
				assertTrue(ra.log().contains("Jnpc Log is terminated"));
				b[4] = 1;
				c.send(12, b);
				assertEquals(0, CfgClient.num(c.next(12, -1), 4, 2));
				// Matches are one fewer than pieces.
				assertEquals(3, ra.log().split("Jnpc Log start, duration").length - 1); // one each: first run, this start, command 12
			}
			Files.write(f.toPath(), "2026/01/02 AM 03:04:05 Email:line one\n".getBytes());
			// the mailing that run() does every LOG_SEND_PERIOD hours
			JnpcLog log = new JnpcLog(null, f.getPath());
			log.m_strSmtpSvr = "127.0.0.1";
			log.m_portSmtp = 2526;
			log.m_strSender = "ra@test.example";
			log.m_receiver = "ops@test.example";
			log.m_strAccount = "";
			assertTrue(log.startMailSocket());
			log.sendJnpcLogMail();
			log.closeMailSocket();
			MimeMessage m = mails(gm, 1)[0];
			assertEquals("Jnpc log", m.getSubject());
			assertTrue(m.getHeader("To")[0].contains("ops@test.example"));
			assertTrue(GreenMailUtil.getBody(m).contains("Email:line one"));
			// a month's period (720 h) is slept, not overflowed into an exception that ends the thread
			log.m_sendTime = 720;
			log.start();
			Thread.sleep(500);
			assertTrue(log.isAlive());
			log.interrupt();
		} finally {
			gm.stop();
		}
	}

	@Test
	public void phoneHomeSendsEncryptedMail() throws Exception {
		GreenMail gm = new GreenMail(new ServerSetup(25, "127.0.0.1", "smtp"));
		gm.start();
		File d = dir();
		Process agent = NotifyServicesIITest.agent(d);
		try (RootAgentRun ra = start(d); Cli c = new Cli()) {
			// Before phone-home is set up, command 0x57 answers 0xffff. After that it answers 0
			// and a verification mail follows.
			c.send(0x57, new byte[2]);
			assertEquals(0xffff, CfgClient.num(c.next(0x57, -1), 4, 2));
			assertEquals(0, status(c.enable(11)));

			String[][] kv = { { "PHONEHOME_SMTP_SERVER", "127.0.0.1" }, { "PHONEHOME_SENDER_MAIL_BOX", "ra@test.example" },
					{ "PHONEHOME_COMPANY", "Acme $5" }, { "PHONEHOME_CONTACT_PERSON", "Ann" }, { "PHONEHOME_CONTACT_PHONE", "5551234" },
					{ "AGENT_ADDR1", "127.0.0.1" } };
			for (String[] x : kv)
				assertEquals(x[0], 0, c.set(x[0], x[1]));
			assertEquals(1, status(c.enable(11)));
			mails(gm, 1); // status change
			c.send(0x57, new byte[2]);
			assertEquals(0, CfgClient.num(c.next(0x57, -1), 4, 2));

			X509Certificate cer = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(getClass().getResourceAsStream("/ph.cer"));
			List<String> subjects = new ArrayList<>();
			for (MimeMessage m : mails(gm, 2)) {
				subjects.add(m.getSubject());
				assertEquals("phonehome@vendor.example", m.getAllRecipients()[0].toString());
				assertTrue(m.getContentType(), m.getContentType().startsWith("application/pkcs7-mime"));
				byte[] der = m.getInputStream().readAllBytes();
				KeyTransRecipientId id = (KeyTransRecipientId) ((org.bouncycastle.cms.RecipientInformation) new CMSEnvelopedData(
						new ByteArrayInputStream(der)).getRecipientInfos().getRecipients().iterator().next()).getRID();
				// The envelope's recipient must be the certificate in the /ph.cer resource,
				// matched by serial number.
				assertEquals(cer.getSerialNumber(), id.getSerialNumber());
			}
			assertTrue(subjects.toString(), subjects.contains("[IFT_PHONEHOME_STATUS_CHANGE]"));
			assertTrue(subjects.toString(), subjects.contains("[IFT_PHONEHOME_VERIFICATION]"));

			// a $ in the event text (as in the company) stops no mail: that event and the next one are mailed
			NotifyServicesIITest.line(d, "out.log", 1, "DeviceHandler 127.0.0.1:1 data collected");
			try (OutputStream in = agent.getOutputStream()) {
				in.write("event 1001 3 ph alert cost $5 disk\n".getBytes());
				in.flush();
				mails(gm, 3);
				in.write("event 1001 3 ph plain alert\n".getBytes());
				in.flush();
				assertEquals("[IFT_PHONEHOME_NOTIFICATION]", mails(gm, 4)[3].getSubject());
			}
			// a company with & and < > is sent as XML text: with a ph.cer of ours in the folder, the verification mail is read back
			java.security.KeyPairGenerator kg = java.security.KeyPairGenerator.getInstance("RSA");
			kg.initialize(1024);
			java.security.KeyPair kp = kg.generateKeyPair();
			org.bouncycastle.x509.X509V1CertificateGenerator cg = new org.bouncycastle.x509.X509V1CertificateGenerator();
			javax.security.auth.x500.X500Principal cn = new javax.security.auth.x500.X500Principal("CN=ph");
			cg.setSerialNumber(BigInteger.TEN);
			cg.setIssuerDN(cn);
			cg.setSubjectDN(cn);
			cg.setNotBefore(new java.util.Date(0));
			cg.setNotAfter(new java.util.Date(4102444800000L));
			cg.setPublicKey(kp.getPublic());
			cg.setSignatureAlgorithm("SHA256WithRSA");
			Files.write(new File(d, "ph.cer").toPath(), cg.generate(kp.getPrivate()).getEncoded());
			assertEquals(0, c.set("PHONEHOME_COMPANY", "A & B <x>"));
			assertEquals(0, c.enable(11, false));
			assertEquals(0, status(c.next(STATUS, 11)));
			assertEquals(1, status(c.enable(11)));
			c.send(0x57, new byte[2]);
			assertEquals(0, CfgClient.num(c.next(0x57, -1), 4, 2));
			MimeMessage v = null;
			// The last verification mail is kept: the one sent with the new company and this
			// folder's ph.cer.
			for (MimeMessage m : mails(gm, 7))
				if (m.getSubject().equals("[IFT_PHONEHOME_VERIFICATION]"))
					v = m;
			// Registered before getContent asks for the "BC" provider.
			java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
			String xml = new String(((org.bouncycastle.cms.RecipientInformation) new CMSEnvelopedData(v.getInputStream().readAllBytes())
					.getRecipientInfos().getRecipients().iterator().next()).getContent(kp.getPrivate(), "BC"));
			assertTrue(xml, xml.contains("<company>A &amp; B &lt;x&gt;</company>"));
		} finally {
			agent.destroy();
			agent.waitFor();
			gm.stop();
		}
	}

	@Test
	public void emailServiceOutlivesAServerThatClosesDuringAuth() throws Exception {
		// on 2527 a server that offers AUTH LOGIN and closes the connection when it is asked for it
		try (java.net.ServerSocket drop = new java.net.ServerSocket(2527, 5, java.net.InetAddress.getByName("127.0.0.1"));
				RootAgentRun ra = start(dir()); Cli c = new Cli()) {
			// Sends the greeting, reads EHLO, offers AUTH LOGIN, reads the next line, then closes.
			// Once drop is closed, accept throws and the loop ends.
			new Thread(() -> {
				while (!drop.isClosed())
					try (java.net.Socket s = drop.accept()) {
						java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
						s.getOutputStream().write("220 drop\r\n".getBytes());
						r.readLine();
						s.getOutputStream().write("250 AUTH LOGIN\r\n".getBytes());
						r.readLine();
					} catch (IOException e) {
					}
			}).start();
			String[][] kv = { { "EMAIL_SMTP_SERVER", "127.0.0.1" }, { "EMAIL_SMTP_PORT", "2527" }, { "EMAIL_SENDER_MAIL_BOX", "ra@test.example" },
					{ "EMAIL_SMTP_AUTH_ACCOUNT", "ra" }, { "EMAIL_RECIPIENT1", "ops@test.example,1" } };
			for (String[] x : kv)
				assertEquals(x[0], 0, c.set(x[0], x[1]));
			assertEquals(1, status(c.enable(3)));
			assertEquals(0, c.dummy());
			// each try fails and is retried; then the service waits for the next event, still running
			for (int i = 0; i < 300 && !ra.log().contains("failed 3 times"); i++)
				Thread.sleep(100);
			assertFalse(ra.log().contains("EMAIL module stop"));
		}
	}
}
