package com.quadefen.Jnpc;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** Test helper: a RootAgent started by NpcMain's main, as the README starts it, in a working folder of its own. */
public class RootAgentRun implements AutoCloseable {
	public final File dir;
	Process proc;
	/** Network namespace to run in (ip netns exec), or null; its ports are then not waited for. */
	public String netns;

	public RootAgentRun(File dir) throws Exception {
		this.dir = dir;
		dir.mkdirs();
		// Every run folder needs its own jnpc_log.properties, copied from the working directory.
		// Replacing an existing copy lets a folder be started again.
		Files.copy(Paths.get("jnpc_log.properties"), dir.toPath().resolve("jnpc_log.properties"), StandardCopyOption.REPLACE_EXISTING);
	}

	public RootAgentRun start(String... jvmArgs) throws Exception {
		java.util.List<String> cmd = new java.util.ArrayList<>();
		if (netns != null)
			cmd.addAll(java.util.Arrays.asList("ip", "netns", "exec", netns));
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		cmd.addAll(java.util.Arrays.asList(jvmArgs));
		cmd.add("-Djava.awt.headless=true");
		cmd.add("-cp");
		// without the test mail server's jars: their mailcap would clash with the RootAgent's javax.mail
		cmd.add(System.getProperty("java.class.path").replaceAll("[^" + File.pathSeparator + "]*(greenmail|angus|jakarta)[^" + File.pathSeparator + "]*" + File.pathSeparator + "?", ""));
		cmd.add("com.quadefen.Jnpc.NpcMain");
		// Appending keeps earlier runs in out.log across restarts, so offsets taken from log()
		// stay valid.
		proc = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "out.log"))).start();
		// Ports inside a namespace are not reachable on this host's 127.0.0.1.
		if (netns != null)
			return this;
		waitPort(58634, true);
		waitPort(58699, true);
		for (int i = 0; i < 50 && !new File(dir, "plugin").isDirectory(); i++)
			Thread.sleep(100); // ./plugin is made just after 58634 opens
		return this;
	}

	public String log() throws Exception {
		return new String(Files.readAllBytes(new File(dir, "out.log").toPath()));
	}

	static boolean open(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Waits up to 30 s for the port to reach the wanted state, then throws.
	 */
	static void waitPort(int port, boolean up) throws Exception {
		for (int i = 0; i < 300 && open(port) != up; i++)
			Thread.sleep(100);
		if (open(port) != up)
			throw new IllegalStateException("port " + port + (up ? " not open" : " still open"));
	}

	/**
	 * Can be called twice. Waiting for 58634 to close stops the next start from mistaking the old
	 * process for the new one.
	 */
	public void close() throws Exception {
		if (proc == null)
			return;
		proc.destroy();
		proc.waitFor();
		if (netns == null)
			waitPort(58634, false);
		proc = null;
	}
}
