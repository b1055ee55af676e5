package jaldero;

import com.gc.systray.SystemTrayIconListener;
import com.gc.systray.SystemTrayIconManager;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class Tray implements SystemTrayIconListener {
	JaldeRo agent;
	ConfigFrame config;
	LogFrame logFrame;
	public Tray( JaldeRo agent) {
		this.agent = agent;
	}
	public void mouseClickedLeftButton(Point point, SystemTrayIconManager manager) {
		
	}
	public void mouseClickedRightButton(Point point, SystemTrayIconManager manager) {
		
	}
	public void mouseLeftDoubleClicked(Point point, SystemTrayIconManager manager) {
		
	}
	public void mouseRightDoubleClicked(Point point, SystemTrayIconManager manager) {
		
	}
	
	public void init() {
		if (!SystemTrayIconManager.initializeSystemDependent()) {
			System.out.println("SysTray DLL error");
			return;
		}
		JMenuItem exit, showlog, config;
			final JPopupMenu popupMenu = new JPopupMenu();
		    exit = new JMenuItem();
		    showlog = new JMenuItem();
		    config = new JMenuItem();
		    config.setText("Configure");
			showlog.setText("Log List");
			exit.setText("Exit");
			popupMenu.add(config);
			popupMenu.add(showlog);
			popupMenu.add(exit);
		    final  int defaultImage = SystemTrayIconManager.loadImage("agent.ico");
		    if( defaultImage == -1) {
		    	System.out.println("image load error");
		    	return;
		    }
		    SystemTrayIconManager trayManager = new SystemTrayIconManager(defaultImage, "Proxy Agent Tool");
		    trayManager.addSystemTrayIconListener(this);
		    exit.addActionListener(new ActionListener(){

				public void actionPerformed(ActionEvent e) {
					System.exit(0);
				}});
		    
		    showlog.addActionListener(new ActionListener(){

				public void actionPerformed(ActionEvent e) {
					if( logFrame != null) logFrame.dispose();
					logFrame = new LogFrame(agent);
				}});
		    config.addActionListener(new ActionListener(){

				public void actionPerformed(ActionEvent e) {
					if( Tray.this.config != null) Tray.this.config.dispose();
					Tray.this.config= new ConfigFrame( agent);
				}});

			trayManager.setRightClickView(popupMenu);
			trayManager.setVisible(true);

	}
}
