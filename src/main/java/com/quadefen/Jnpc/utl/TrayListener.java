/*
 * Reacts to system tray mouse events; only a left double-click does anything, centering the status
 * dialog on screen and showing it.
 */
package com.quadefen.Jnpc.utl;

import com.gc.systray.SystemTrayIconListener;
import com.gc.systray.SystemTrayIconManager;
import com.quadefen.Jnpc.DialogStatus;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;

public class TrayListener implements SystemTrayIconListener
{
    DialogStatus m_dlg = null;

    public TrayListener(DialogStatus dlg)
    {
        this.m_dlg = dlg;
    }

    public void mouseClickedLeftButton(Point position, SystemTrayIconManager sti)
    {
    }

    public void mouseLeftDoubleClicked(Point position, SystemTrayIconManager sti)
    {
        Dimension ds = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension de = m_dlg.getSize();
        // Clamping to the screen size keeps both centering offsets non-negative, e.g. a 1200x900
        // dialog on a 1024x768 screen is placed at 0,0.
        if (de.height > ds.height)
            de.height = ds.height;
        if (de.width > ds.width)
            de.width = ds.width;
        m_dlg.setLocation((ds.width - de.width)/2,(ds.height - de.height)/2 );
        m_dlg.setVisible(true);
    }

    public void mouseRightDoubleClicked(Point position, SystemTrayIconManager sti)
    {
    }

    public void mouseClickedRightButton(Point position, SystemTrayIconManager sti)
    {
    }
}
