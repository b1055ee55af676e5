package jaldero;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The desktop windows on an Xvfb display (Debian xvfb) with a tray (Debian trayer). Each
 * window is driven by one of DesktopChecks' methods in a JVM of its own that starts the RootAgent.
 */
public class DesktopTest {
	/**
	 * This display's socket is /tmp/.X11-unix/X93, the file polled below.
	 */
	static final String DISPLAY = ":93";
	static Process xvfb, tray;

	@BeforeClass
	public static void desktop() throws Exception {
		xvfb = new ProcessBuilder("Xvfb", DISPLAY, "-screen", "0", "1024x768x24", "-nolisten", "tcp")
				.redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
		// Waits up to 10 s for the X server's socket before starting trayer on it.
		for (int i = 0; i < 100 && !new File("/tmp/.X11-unix/X" + DISPLAY.substring(1)).exists(); i++)
			Thread.sleep(100);
		ProcessBuilder pb = new ProcessBuilder("trayer", "--edge", "bottom", "--align", "right")
				.redirectErrorStream(true).redirectOutput(Redirect.DISCARD);
		// DISPLAY is set only for child processes; this JVM never opens the display.
		pb.environment().put("DISPLAY", DISPLAY);
		tray = pb.start();
	}

	@AfterClass
	public static void close() throws Exception {
		// trayer is stopped first, since it is a client of the X server.
		for (Process p : new Process[] { tray, xvfb })
			if (p != null) {
				p.destroy();
				p.waitFor();
			}
	}

	static void check(String name) throws Exception {
		// A fresh working folder per check, so files the RootAgent writes (proxy.txt, logs,
		// config) never carry over between checks.
		File dir = Files.createTempDirectory("desk").toFile();
		Files.copy(Paths.get("jnpc_log.properties"), dir.toPath().resolve("jnpc_log.properties"));
		Files.copy(Paths.get("stubs/devices.txt"), dir.toPath().resolve("devices.txt"));
		ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), DesktopChecks.class.getName(), name)
				.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.log"));
		pb.environment().put("DISPLAY", DISPLAY);
		Process p = pb.start();
		// A hung check is killed after 150 s and reported as timed out.
		boolean done = p.waitFor(150, TimeUnit.SECONDS);
		if (!done)
			p.destroyForcibly().waitFor();
		String out = new String(Files.readAllBytes(new File(dir, "out.log").toPath()));
		// Only the last 6000 chars of the output are shown.
		assertTrue(name + (done ? "" : " timed out") + ":\n" + out.substring(Math.max(0, out.length() - 6000)), done && p.exitValue() == 0);
	}

	@Test
	public void trayIcons() throws Exception {
		check("trayIcons");
	}

	@Test
	public void configFrame() throws Exception {
		check("configFrame");
	}

	@Test
	public void logFrame() throws Exception {
		check("logFrame");
	}

	@Test
	public void statusDialog() throws Exception {
		check("statusDialog");
	}
}
