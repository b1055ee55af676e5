// Replacement of the tray icon library's click listener (the tray itself is java.awt.SystemTray, see SystemTrayIconManager).
package com.gc.systray;

import java.awt.Point;

public interface SystemTrayIconListener
{
	void mouseClickedLeftButton(Point point, SystemTrayIconManager manager);
	void mouseClickedRightButton(Point point, SystemTrayIconManager manager);
	void mouseLeftDoubleClicked(Point point, SystemTrayIconManager manager);
	void mouseRightDoubleClicked(Point point, SystemTrayIconManager manager);
}
