package jaldero;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Label;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.CRC32;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import autoraidclass.event.Event;

import com.quadefen.Jnpc.CfgClient;
import com.quadefen.Jnpc.NpcMain;

/**
 * Run by DesktopTest, one method per JVM, on an Xvfb display with a tray: starts the RootAgent
 * (NpcMain's main, in the working folder) and works one of its windows as a user would.
 */
public class DesktopChecks {
	/**
	 * Runs the one test method named by a[0] and exits 0 only if it passed, so DesktopTest can
	 * judge it by the exit value alone; failure traces go to standard output, which the caller
	 * saves to out.log.
	 */
	public static void main(String[] a) {
		Result r = new JUnitCore().run(Request.method(DesktopChecks.class, a[0]));
		for (Failure f : r.getFailures())
			System.out.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@BeforeClass
	public static void start() throws Exception {
		// Waits up to 10 s (100 × 100 ms) for the tray, then starts anyway; without a tray,
		// getSystemTray throws inside the next wait, which then fails after 30 s.
		for (int i = 0; i < 100 && !SystemTray.isSupported(); i++)
			Thread.sleep(100);
		NpcMain.main(new String[0]);
		// Every check needs both the status icon and the proxy tool icon.
		waitFor(() -> SystemTray.getSystemTray().getTrayIcons().length == 2);
	}

	/**
	 * Evaluates the condition on the event thread, so it may read Swing state directly; an
	 * exception counts as not yet. It makes 300 tries 100 ms apart, giving the 30 s in the
	 * message.
	 */
	static void waitFor(Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 300; i++) {
			Boolean[] ok = new Boolean[1];
			SwingUtilities.invokeAndWait(() -> {
				try {
					ok[0] = c.call();
				} catch (Exception e) {
					ok[0] = false;
				}
			});
			if (ok[0])
				return;
			Thread.sleep(100);
		}
		fail("condition not met in 30 s");
	}

	static TrayIcon icon(String tip) {
		for (TrayIcon t : SystemTray.getSystemTray().getTrayIcons())
			if (tip.equals(t.getToolTip()))
				return t;
		throw new AssertionError("no tray icon " + tip);
	}

	static void click(TrayIcon t, int button, int count) throws Exception {
		// A TrayIcon is not a Component, so a throwaway Label serves as the event's source. The
		// listeners are called directly on the event thread rather than through the native tray.
		MouseEvent e = new MouseEvent(new Label(), MouseEvent.MOUSE_CLICKED, 0, 0, 10, 10, count, false, button);
		SwingUtilities.invokeAndWait(() -> {
			for (MouseListener l : t.getMouseListeners())
				l.mouseClicked(e);
		});
	}

	/** Right-clicks the "Proxy Agent Tool" icon; the texts of its menu, whose item named (if any) is then clicked. */
	static List<String> trayMenu(String pick) throws Exception {
		click(icon("Proxy Agent Tool"), MouseEvent.BUTTON3, 1);
		List<String> texts = new ArrayList<String>();
		SwingUtilities.invokeAndWait(() -> {
			// The popup opened by the right-click is the first element of the selected path. Every
			// child is cast to JMenuItem, so a separator in the menu would throw.
			JPopupMenu m = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
			for (Component c : m.getComponents())
				texts.add(((JMenuItem) c).getText());
			// The texts are gathered first, so the returned list shows the menu as it was opened.
			for (Component c : m.getComponents())
				if (((JMenuItem) c).getText().equals(pick))
					((JMenuItem) c).doClick();
		});
		return texts;
	}

	static <T extends Window> T window(Class<T> type) throws Exception {
		Object[] w = new Object[1];
		// Keeps the last matching window of this pass. Once found, w[0] is never cleared.
		waitFor(() -> {
			for (Window x : Window.getWindows())
				if (type.isInstance(x) && x.isShowing())
					w[0] = x;
			return w[0] != null;
		});
		return type.cast(w[0]);
	}

	static <T> T find(Container c, Class<T> type) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				return type.cast(k);
			// Depth first, so the first match in component order wins.
			T t = k instanceof Container ? find((Container) k, type) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	/** Presses a button with invokeLater (it may open a modal message), then answers the message titled so with OK; its text. */
	static String answer(javax.swing.AbstractButton b, String title) throws Exception {
		// invokeAndWait would not return while a modal dialog opened by the click is showing, and
		// the wait below could then never answer it.
		SwingUtilities.invokeLater(b::doClick);
		Object[] msg = new Object[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
					JOptionPane p = find((JDialog) w, JOptionPane.class);
					msg[0] = p.getMessage();
					// Setting the value closes the dialog built around the option pane.
					p.setValue(JOptionPane.OK_OPTION);
					return true;
				}
			return false;
		});
		return (String) msg[0];
	}

	static Object cell(JTable t, int row, int col) throws Exception {
		// Also called from inside waitFor, which already runs on the event thread, where
		// invokeAndWait throws. Rows past the end give null, so a wait can poll a table that is
		// still filling.
		if (!SwingUtilities.isEventDispatchThread()) {
			Object[] v = new Object[1];
			SwingUtilities.invokeAndWait(() -> v[0] = row < t.getRowCount() ? t.getValueAt(row, col) : null);
			return v[0];
		}
		return row < t.getRowCount() ? t.getValueAt(row, col) : null;
	}

	/** Right-clicks a row of a table (below the last: its empty area) as a popup trigger, as a user opens its Refresh / Remove menu. */
	static void popup(JTable t, int row) throws Exception {
		// y = row × row height + 5 lands 5 px inside the row. The press is flagged as a popup
		// trigger.
		SwingUtilities.invokeAndWait(() -> t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, 0,
				InputEvent.BUTTON3_DOWN_MASK, 5, row * t.getRowHeight() + 5, 1, true, MouseEvent.BUTTON3)));
	}

	/** Selects row 0, then right-clicks below the last row: no menu opens for the earlier selection. */
	static void popupBelow(JTable t, JPopupMenu m) throws Exception {
		SwingUtilities.invokeAndWait(() -> t.setRowSelectionInterval(0, 0));
		popup(t, t.getRowCount() + 2);
		assertFalse(m.isVisible());
	}

	static boolean open(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Waits for port 58632 to accept before returning.
	 */
	static Process agent() throws Exception {
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "standin.RaidAgent", "devices.txt").redirectErrorStream(true)
				.redirectOutput(new File("agent.log")).start();
		waitFor(() -> open(58632));
		return p;
	}

	@Test
	public void trayIcons() throws Exception {
		assertEquals(16, icon("RootAgent Service Status").getImage().getWidth(null));
		assertEquals(16, icon("Proxy Agent Tool").getImage().getWidth(null));
		assertEquals(List.of("Configure", "Log List", "Exit"), trayMenu("Configure"));
		assertEquals("Proxy Agent Configuration", window(ConfigFrame.class).getTitle());
		trayMenu("Log List");
		assertEquals("Proxy Agent Log Table", window(LogFrame.class).getTitle());
	}

	@Test
	public void configFrame() throws Exception {
		trayMenu("Configure");
		ConfigFrame f = window(ConfigFrame.class);
		f.ipTxt.setText("127.0.0.1");
		// "58x" is not a number, so an error is shown and no job is added.
		f.portTxt.setText("58x");
		assertEquals("Input Format Error!", answer(f.addBut, "Error"));
		assertEquals(0, f.agent.allJobs.size());

		Process a = agent();
		try {
			f.portTxt.setText("58632");
			SwingUtilities.invokeAndWait(f.addBut::doClick);
			waitFor(() -> "Valid".equals(cell(f.agentTable, 0, 4)));
			assertEquals("127.0.0.1", cell(f.agentTable, 0, 0));
			assertEquals(2, cell(f.agentTable, 0, 3));
			a.destroy();
			a.waitFor();
			// Killing the agent must mark the row Not Valid and end its device threads before the
			// restart below.
			waitFor(() -> "Not Valid".equals(cell(f.agentTable, 0, 4)) && f.agent.deviceThreads.activeCount() == 0);
			a = agent();
			SwingUtilities.invokeAndWait(f.refreshBut::doClick);
			waitFor(() -> "Valid".equals(cell(f.agentTable, 0, 4)));
			popupBelow(f.agentTable, f.jPopupMenu1);
			popup(f.agentTable, 0);
			SwingUtilities.invokeAndWait(f.removeMenuItem::doClick);
			waitFor(() -> f.agentTable.getRowCount() == 0 && f.agent.allJobs.isEmpty());
		} finally {
			a.destroy();
			a.waitFor();
		}

		SwingUtilities.invokeAndWait(() -> f.jTabbedPane1.setSelectedIndex(1));
		// 300 is outside the 0–255 range of an octet.
		f.ipTxt2.setText("300.1.2.3");
		assertEquals("Input Format Error!", answer(f.addBut2, "Error"));
		// Both an IPv4 and an IPv6 address are accepted.
		for (String ip : new String[] { "127.0.0.2", "fd00::2" }) {
			f.ipTxt2.setText(ip);
			SwingUtilities.invokeAndWait(f.addBut2::doClick);
		}
		assertEquals("127.0.0.2", cell(f.proxyTable, 0, 0));
		assertTrue(new String(Files.readAllBytes(new File("proxy.txt").toPath())).contains("127.0.0.2"));
		popupBelow(f.proxyTable, f.jPopupMenu2);
		// Row 1 is fd00::2, the second address added.
		popup(f.proxyTable, 1);
		SwingUtilities.invokeAndWait(f.removeMenuItem2::doClick);
		assertEquals(1, f.proxyTable.getRowCount());
		assertFalse(new String(Files.readAllBytes(new File("proxy.txt").toPath())).contains("fd00::2"));
		popup(f.proxyTable, 0);
		SwingUtilities.invokeAndWait(f.removeMenuItem2::doClick);
		assertEquals(0, f.proxyTable.getRowCount());
		assertFalse(new String(Files.readAllBytes(new File("proxy.txt").toPath())).contains("127.0.0.2"));
	}

	@Test
	public void logFrame() throws Exception {
		File log = new File("proxy/log/127.0.0.1/1001.log");
		log.getParentFile().mkdirs();
		// Three records of 160 bytes each: 3 × 160 = 480.
		ByteBuffer b = ByteBuffer.allocate(480).order(ByteOrder.LITTLE_ENDIAN);
		String[] text = { "Disk 3 predictive failure", "Controller fan failed", "Logical drive rebuilt" };
		for (int i = 0; i < 3; i++) {
			byte[] r = new byte[160];
			// Type is 2 + i % 2, giving 2, 3, 2; code is 17 only for the first record.
			ByteBuffer.wrap(r).put(new Event(i + 1, 1700000000000L + i * 1000, 2 + i % 2, i == 0 ? 17 : 1, 0, text[i]).getSourceByte());
			// The number i + 1 goes in the int at offset 152 of each record.
			ByteBuffer.wrap(r).order(ByteOrder.LITTLE_ENDIAN).putInt(152, i + 1);
			b.put(r);
		}
		Files.write(log.toPath(), b.array());

		trayMenu("Log List");
		LogFrame f = window(LogFrame.class);
		assertEquals("UID:1001", f.jTabbedPane1.getTitleAt(0));
		JTable t = f.logTables[0];
		assertEquals(3, t.getRowCount());
		assertEquals(List.of(1, 2, 17, 1700000000000L, text[0]), List.of(cell(t, 0, 0), cell(t, 0, 1), cell(t, 0, 2), cell(t, 0, 3), cell(t, 0, 4)));
		assertEquals(3, cell(t, 1, 1));

		SwingUtilities.invokeAndWait(() -> t.setRowSelectionInterval(1, 1));
		assertEquals("Are you sure?", answer(f.removeBut, "Remove Selected Row(s) Warnning"));
		waitFor(() -> t.getRowCount() == 2);
		assertEquals(text[2], cell(t, 1, 4));
		ByteBuffer d = ByteBuffer.wrap(Files.readAllBytes(log.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// Removing the middle record leaves 2 × 160 bytes, with the former third record now at
		// 160.
		assertEquals(320, d.capacity());
		CRC32 crc = new CRC32();
		// The rewritten record must carry, at 156, the CRC32 of its first 156 bytes, and keep its
		// number 3 at 152.
		crc.update(d.array(), 160, 156);
		assertEquals(3, d.getInt(160 + 152));
		assertEquals((int) crc.getValue(), d.getInt(160 + 156));
		assertEquals(text[2], Event.getEvent(java.util.Arrays.copyOfRange(d.array(), 160, 312), null, 3).evtString);
	}

	/** Centre colour of an icon, as RGB. */
	static int rgb(Object icon) {
		Icon i = (Icon) icon;
		// TYPE_INT_RGB has no alpha, and the mask below drops the unused top byte.
		BufferedImage im = new BufferedImage(i.getIconWidth(), i.getIconHeight(), BufferedImage.TYPE_INT_RGB);
		i.paintIcon(null, im.getGraphics(), 0, 0);
		return im.getRGB(i.getIconWidth() / 2, i.getIconHeight() / 2) & 0xffffff;
	}

	static void send(CfgClient c, int cmd, byte[] body) throws Exception {
		c.send(cmd, body);
		// The 2-byte field at offset 4 of the answer must be 0.
		assertEquals(0, CfgClient.num(c.read(cmd), 4, 2));
	}

	static byte[] keyValue(String k, String v) {
		// The lengths are counted in chars but the copy takes bytes, so keys and values must be
		// single-byte text. "SNMP_ENABLED" and "Enable" take 4 + 12 + 6 = 22 bytes.
		byte[] b = new byte[4 + k.length() + v.length()];
		CfgClient.put(b, 0, k.length(), 2);
		CfgClient.put(b, 2, v.length(), 2);
		System.arraycopy((k + v).getBytes(), 0, b, 4, k.length() + v.length());
		return b;
	}

	@Test
	public void statusDialog() throws Exception {
		click(icon("RootAgent Service Status"), MouseEvent.BUTTON1, 2);
		JDialog d = window(com.quadefen.Jnpc.DialogStatus.class);
		assertEquals("Service Status", d.getTitle());
		JTable t = find(d, JTable.class);
		assertEquals(11, t.getRowCount());
		assertEquals("Jnpc Log", cell(t, 0, 0));
		assertEquals("SNMP trap", cell(t, 1, 0));
		waitFor(() -> { // the last row can be scrolled into view
			java.awt.Rectangle last = t.getCellRect(10, 0, true);
			t.scrollRectToVisible(last);
			return t.getVisibleRect().contains(last);
		});
		// The SNMP trap row is red until SNMP is configured and enabled below.
		waitFor(() -> rgb(cell(t, 1, 1)) == 0xD00000);

		try (CfgClient c = new CfgClient()) {
			assertEquals(0, CfgClient.num(c.login("root", "root"), 4, 2));
			send(c, 0x21, keyValue("SNMP_LOCAL_HOST", "127.0.0.1"));
			send(c, 0x21, keyValue("SNMP_RECIPIENT1", "127.0.0.1,1"));
			send(c, 0x21, keyValue("SNMP_ENABLED", "Enable"));
			byte[] on = new byte[6];
			CfgClient.put(on, 0, 2, 4);
			CfgClient.put(on, 4, 1, 2);
			send(c, 12, on);
		}
		waitFor(() -> rgb(cell(t, 1, 1)) == 0x00B000);
		// Only the SNMP trap row turns green; the row below it stays red.
		assertEquals(0xD00000, rgb(cell(t, 2, 1)));
	}
}
