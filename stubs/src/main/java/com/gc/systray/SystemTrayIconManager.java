// Replacement of the tray icon library: hands on to java.awt.SystemTray and TrayIcon.
package com.gc.systray;

import java.awt.AWTError;
import java.awt.AWTException;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class SystemTrayIconManager
{
	static final List<Image> s_images = new ArrayList<Image>();

	final TrayIcon m_icon;
	final List<SystemTrayIconListener> m_listeners = new ArrayList<SystemTrayIconListener>();
	JPopupMenu m_menu;
	JDialog m_invoker;	// hidden owner of the popup menu, so it closes when focus goes elsewhere

	/** True when this desktop has a system tray; false when there is none or its display can't be reached. */
	public static boolean initializeSystemDependent()
	{
		try
		{
			return !GraphicsEnvironment.isHeadless() && SystemTray.isSupported();
		}
		catch (AWTError e)
		{
			return false;
		}
	}

	/** Loads an image (GIF, PNG, JPEG, BMP or ICO) from a file, else from the class path; its handle, or -1. */
	public static int loadImage(String name)
	{
		try
		{
			byte[] data;
			if (new File(name).isFile())
				data = Files.readAllBytes(new File(name).toPath());
			else
			{
				URL url = ClassLoader.getSystemResource(name);
				if (url == null)
					return -1;
				try (InputStream in = url.openStream()) { data = in.readAllBytes(); }
			}
			Image img = ImageIO.read(new ByteArrayInputStream(data));
			if (img == null)
				img = readIco(data);
			if (img == null)
				return -1;
			synchronized (s_images)
			{
				s_images.add(img);
				return s_images.size() - 1;
			}
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/** The first image of an ICO file: PNG as is, or a DIB given a BMP file header and its own height. */
	static Image readIco(byte[] d) throws Exception
	{
		ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
		if (d.length < 22 || b.getShort(0) != 0 || b.getShort(2) != 1 || b.getShort(4) < 1)
			return null;
		int size = b.getInt(14), off = b.getInt(18);
		if (d[off] == (byte)0x89)
			return ImageIO.read(new ByteArrayInputStream(d, off, size));
		int hdr = b.getInt(off), bits = b.getShort(off + 14), colors = b.getInt(off + 32);
		if (colors == 0 && bits <= 8)
			colors = 1 << bits;
		ByteBuffer bmp = ByteBuffer.allocate(14 + size).order(ByteOrder.LITTLE_ENDIAN);
		bmp.put((byte)'B').put((byte)'M').putInt(14 + size).putInt(0).putInt(14 + hdr + colors * 4);
		bmp.put(d, off, size);
		bmp.putInt(14 + 8, b.getInt(off + 8) / 2);	// the ICO height counts the AND mask too
		return ImageIO.read(new ByteArrayInputStream(bmp.array()));
	}

	public SystemTrayIconManager(int image, String tooltip)
	{
		m_icon = new TrayIcon(s_images.get(image), tooltip);
		m_icon.setImageAutoSize(true);
		m_icon.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				boolean left = SwingUtilities.isLeftMouseButton(e), right = SwingUtilities.isRightMouseButton(e);
				Point p = e.getPoint();
				for (SystemTrayIconListener l : new ArrayList<SystemTrayIconListener>(m_listeners))
				{
					if (left)
					{
						if (e.getClickCount() == 2)
							l.mouseLeftDoubleClicked(p, SystemTrayIconManager.this);
						else
							l.mouseClickedLeftButton(p, SystemTrayIconManager.this);
					}
					else if (right)
					{
						if (e.getClickCount() == 2)
							l.mouseRightDoubleClicked(p, SystemTrayIconManager.this);
						else
							l.mouseClickedRightButton(p, SystemTrayIconManager.this);
					}
				}
				if (right && e.getClickCount() == 1)
					showMenu(p);
			}
		});
	}

	public void addSystemTrayIconListener(SystemTrayIconListener l)
	{
		m_listeners.add(l);
	}

	public void setRightClickView(JPopupMenu menu)
	{
		m_menu = menu;
	}

	void showMenu(Point p)
	{
		if (m_menu == null)
			return;
		if (m_invoker == null)
		{
			m_invoker = new JDialog();
			m_invoker.setUndecorated(true);
			m_invoker.setSize(1, 1);
			m_menu.addPopupMenuListener(new PopupMenuListener()
			{
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) { m_invoker.setVisible(false); }
				public void popupMenuCanceled(PopupMenuEvent e) { m_invoker.setVisible(false); }
			});
		}
		m_invoker.setLocation(p);
		m_invoker.setVisible(true);
		m_menu.show(m_invoker.getContentPane(), 0, 0);
	}

	public void setVisible(boolean visible)
	{
		try
		{
			if (visible)
				SystemTray.getSystemTray().add(m_icon);
			else
				SystemTray.getSystemTray().remove(m_icon);
		}
		catch (AWTException | IllegalArgumentException e)
		{
			System.err.println("tray: " + e.getMessage());
		}
	}
}
