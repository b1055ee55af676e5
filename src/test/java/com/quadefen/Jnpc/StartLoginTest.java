package com.quadefen.Jnpc;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.quadefen.Jnpc.utl.FileConverter;

/** The RootAgent starts in an empty folder, writes its default ./config and answers logins. */
public class StartLoginTest {
	@Test
	public void startsWithDefaultsAndAnswersLogin() throws Exception {
		File dir = Files.createTempDirectory("ra").toFile();
		try (RootAgentRun ra = new RootAgentRun(dir).start()) {
			assertTrue(new File(dir, "config").length() > 0);
			assertTrue(new File(dir, "plugin").isDirectory());
			FileConverter.main(new String[] { new File(dir, "config").getPath(), new File(dir, "config.ini").getPath() });
			String text = new String(Files.readAllBytes(new File(dir, "config.ini").toPath()));
			assertTrue(text, text.contains("AGENT_CFG_UPDATE_PORT=58634"));

			try (CfgClient c = new CfgClient()) {
				byte[] r = c.login("root", "root");
				assertEquals(0, CfgClient.num(r, 4, 2));
				// Login reply: status at 4, version length at 8, version text from 10.
				assertEquals(NpcMain.JNPC_VERSION, new String(r, 10, CfgClient.num(r, 8, 2)));
				try (CfgClient d = new CfgClient()) {
					// A second root login while the first session is open answers 100.
					assertEquals(100, CfgClient.num(d.login("root", "root"), 4, 2));
				}
			}
			try (CfgClient c = new CfgClient()) {
				// 101 for a wrong password, 102 for an unknown user. The same connection can try
				// again after either.
				assertEquals(101, CfgClient.num(c.login("root", "bad"), 4, 2));
				assertEquals(102, CfgClient.num(c.login("nobody", "x"), 4, 2));
				// A client whose major is 1 gets 0xfffe.
				c.major = 1;
				assertEquals(0xfffe, CfgClient.num(c.login("root", "root"), 4, 2));
			}
		}
	}
}
