/*
 * Builds a two-tab Swing window for editing a JaldeRo agent's list of managed agents and its list
 * of proxy agents, and turns each button or popup click into a call on that agent. A right-click
 * on a row reads the row's first column as an IP and looks it up through the agent. The result is
 * kept in selJob or selIPEntry, and the Refresh and Remove menu items then act on it. Sync packs
 * the current job list into one UDP packet and sends it to the address of each listed proxy.
 */
package jaldero;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.MouseInputAdapter;

import tool.SwingWorker;
import tool.Tool;

/**
 * Configuration window for one JaldeRo; its two tables share the agent's jobModel and
 * proxyModel, so every change made here through the agent is followed by fireTableDataChanged to
 * repaint.
 */
public class ConfigFrame extends JFrame {
	BorderLayout borderLayout1 = new BorderLayout();
	JTabbedPane jTabbedPane1 = new JTabbedPane();
	JPanel jPanel2 = new JPanel();
	BorderLayout borderLayout2 = new BorderLayout();
	JScrollPane jScrollPane1 = new JScrollPane();
	JPanel jPanel1 = new JPanel();
	JTable agentTable = new JTable();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JButton addBut = new JButton();
	JLabel portLab = new JLabel();
	JTextField portTxt = new JTextField();
	JLabel ipLab = new JLabel();
	JTextField ipTxt = new JTextField();
	/**
	 * Owner of jobModel, proxyModel, allJobs and allProxys; every action in this window reads or
	 * changes the agent's state and keeps no list of its own.
	 */
	JaldeRo agent;
	JPopupMenu jPopupMenu1 = new JPopupMenu();
	JMenuItem refreshMenuItem = new JMenuItem();
	/**
	 * Target of the agent-table Refresh and Remove menu items: set by a right-click on a row whose
	 * IP the agent knows, or by a successful Add.
	 */
	ConnectJob selJob;
	JButton refreshBut = new JButton();
	JMenuItem removeMenuItem = new JMenuItem();
	JPanel jPanel3 = new JPanel();
	JScrollPane jScrollPane2 = new JScrollPane();
	BorderLayout borderLayout3 = new BorderLayout();
	JPanel jPanel4 = new JPanel();
	GridBagLayout gridBagLayout2 = new GridBagLayout();
	JTextField ipTxt2 = new JTextField();
	JLabel jLabel1 = new JLabel();
	JButton addBut2 = new JButton();
	JButton syncBut = new JButton();
	JTable proxyTable = new JTable();
	JPopupMenu jPopupMenu2 = new JPopupMenu();
	JMenuItem removeMenuItem2 = new JMenuItem();
	/**
	 * Target of the proxy-table Remove menu item, set when a right-click finds an entry for the
	 * row's IP.
	 */
	IPEntry selIPEntry;

	public ConfigFrame(JaldeRo agent) {
		this.agent = agent;
		try {
			// Tables get the agent's models before layout, so the window opens already showing the
			// current entries.
			initAgentList();
			initProxyList();
			jbInit();
			this.setTitle("Proxy Agent Configuration");
			this.pack();
			// Centers the packed window: a 1920x1080 screen and a 600x400 window give
			// x=(1920-600)/2=660 and y=(1080-400)/2=340.
			Dimension scrnsize = Toolkit.getDefaultToolkit().getScreenSize();
			int w = (int) (this.getSize().getWidth());
			int h = (int) (this.getSize().getHeight());
			this.setBounds((scrnsize.width - w) / 2,
					(scrnsize.height - h) / 2, w, h);
			this.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	void initAgentList() {
		this.agentTable.setModel(agent.jobModel);
	}

	void initProxyList() {
		this.proxyTable.setModel(agent.proxyModel);
	}

	void jbInit() throws Exception {
		this.getContentPane().setLayout(borderLayout1);
		jPanel2.setLayout(borderLayout2);
		jPanel1.setLayout(gridBagLayout1);
		addBut.setText("Add");
		addBut.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addBut_actionPerformed(e);
			}
		});
		portLab.setText("Port:");
		ipLab.setText("IP Address:");
		ipTxt.setText("");
		ipTxt.setColumns(10);
		portTxt.setText("");
		portTxt.setColumns(10);
		refreshMenuItem.setFont(new java.awt.Font("Microsoft Sans Serif", 0, 15));
		refreshMenuItem.setText("Refresh");
		// This item uses a named adapter class instead of an inline listener; addBut's doClick
		// reaches the refresh through it.
		refreshMenuItem.addActionListener(new
				ConfigFrame_refreshMenuItem_actionAdapter(this));
		refreshBut.setText("Refresh All");
		refreshBut.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshBut_actionPerformed(e);
			}
		});
		jPopupMenu1.setFont(new java.awt.Font("Microsoft Sans Serif", 0, 15));
		removeMenuItem.setFont(new java.awt.Font("Microsoft Sans Serif", 0, 15));
		removeMenuItem.setText("Remove");
		removeMenuItem.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeMenuItem_actionPerformed(e);
			}
		});
		jPanel3.setDebugGraphicsOptions(0);
		jPanel3.setLayout(borderLayout3);
		jPanel4.setLayout(gridBagLayout2);
		jLabel1.setText("IP Address:");
		ipTxt2.setText("");
		ipTxt2.setColumns(10);
		addBut2.setText("Add");
		addBut2.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addBut2_actionPerformed(e);
			}
		});
		syncBut.setText("Sync.");
		syncBut.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				syncBut_actionPerformed(e);
			}
		});
		removeMenuItem2.setFont(new java.awt.Font("Microsoft Sans Serif", 0, 15));
		removeMenuItem2.setText("Remove");
		removeMenuItem2.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeMenuItem2_actionPerformed(e);
			}
		});
		jPopupMenu2.setFont(new java.awt.Font("Microsoft Sans Serif", 0, 15));
		this.getContentPane().add(jTabbedPane1, BorderLayout.NORTH);
		jTabbedPane1.add(jPanel2, "Primary(Managed) Agent List");
		jPanel2.add(jScrollPane1, BorderLayout.CENTER);
		jPanel2.add(jPanel1, BorderLayout.EAST);
		jScrollPane1.getViewport().add(agentTable, null);
		// Agent tab side panel is one column: IP label and field in rows 0-1, port label and field
		// in rows 2-3, Add at row 4 with a 20-pixel gap above, and Refresh All at row 6 with a
		// 10-pixel gap; row 5 is empty and takes no space.
		jPanel1.add(portLab, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
												,
												GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(0, 0, 0, 0), 0, 0));
		jPanel1.add(ipTxt, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
											  , GridBagConstraints.CENTER,
											  GridBagConstraints.HORIZONTAL,
											  new Insets(0, 0, 0, 0), 0, 0));
		jPanel1.add(ipLab, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
												, GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(0, 0, 0, 0), 0, 0));
		jPanel1.add(portTxt, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
											  , GridBagConstraints.CENTER,
											  GridBagConstraints.HORIZONTAL,
										new Insets(0, 0, 0, 0), 0, 0));
		jPanel1.add(addBut, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
											 , GridBagConstraints.CENTER,
											 GridBagConstraints.HORIZONTAL,
											 new Insets(20, 0, 0, 0), 0, 0));
		jPanel1.add(refreshBut,
					new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0
										   , GridBagConstraints.CENTER,
										   GridBagConstraints.HORIZONTAL,
										   new Insets(10, 0, 0, 0), 0, 0));
		// Proxy tab mirrors the agent tab without a port: IP label and field in rows 0-1, Add at
		// row 3 and Sync. at row 4, with row 2 left empty.
		jTabbedPane1.add(jPanel3, "Proxy(Redundant) Agent List");
		jPanel3.add(jScrollPane2, BorderLayout.CENTER);
		jPanel3.add(jPanel4, BorderLayout.EAST);
		jPanel4.add(ipTxt2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		jPanel4.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
												, GridBagConstraints.CENTER,
												GridBagConstraints.NONE,
												new Insets(0, 0, 0, 0), 0, 0));
		jPopupMenu1.add(refreshMenuItem);
		jPopupMenu1.add(removeMenuItem);
		jPanel4.add(addBut2, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
												, GridBagConstraints.CENTER,
												GridBagConstraints.HORIZONTAL,
										   new Insets(20, 0, 0, 0), 0, 0));
		jPanel4.add(syncBut, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
												, GridBagConstraints.CENTER,
												GridBagConstraints.HORIZONTAL,
											  new Insets(10, 0, 0, 0), 0, 0));
		jScrollPane2.getViewport().add(proxyTable, null);
		jPopupMenu2.add(removeMenuItem2);
		// A right press selects the row under the pointer, or clears the selection when the press
		// is below the rows. Press and release both try the popup because isPopupTrigger is true
		// on press on some platforms and on release on others.
		agentTable.addMouseListener(new MouseInputAdapter() {
			public void mousePressed(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3) {
					int r = agentTable.rowAtPoint(new Point(e.getX(), e.getY()));
					// below the last row: changeSelection(-1, ...) keeps an earlier selection
					if (r == -1)
						agentTable.clearSelection();
					agentTable.changeSelection(r, 0, false,
							false);
					maybeShowPopup(e);
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3) {
					maybeShowPopup(e);
				}
			}

			// Reads column 0 of the selected row as an IP and resolves it to a job through the
			// agent; the menu opens only when a job is found, so its items act on the job just
			// looked up.
			private void maybeShowPopup(MouseEvent e) {
				if (e.isPopupTrigger()) {
					int iSelectedRow = agentTable.getSelectedRow();
					if (iSelectedRow == -1) {
						return;
					}
					Object objValue = agentTable.getModel().
							getValueAt(iSelectedRow, 0);
					selJob = agent.getJobByIp(objValue.toString());
					if (selJob != null) {
						jPopupMenu1.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			}
		});
		// Same right-click scheme as the agent table, resolving the row's IP to an IPEntry for the
		// proxy popup.
		proxyTable.addMouseListener(new MouseInputAdapter() {
			public void mousePressed(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3) {
					int r = proxyTable.rowAtPoint(new Point(e.getX(), e.getY()));
					// below the last row: changeSelection(-1, ...) keeps an earlier selection
					if (r == -1)
						proxyTable.clearSelection();
					proxyTable.changeSelection(r, 0, false,
							false);
					maybeShowPopup(e);
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3) {
					maybeShowPopup(e);
				}
			}

			private void maybeShowPopup(MouseEvent e) {
				if (e.isPopupTrigger()) {
					int iSelectedRow = proxyTable.getSelectedRow();
					if (iSelectedRow == -1) {
						return;
					}
					Object objValue = proxyTable.getModel().
							getValueAt(iSelectedRow, 0);
					selIPEntry = agent.getIPEntryByIp(objValue.toString());
					if (selIPEntry != null) {
						jPopupMenu2.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			}
		});
	}

	/**
	 * Passes the refresh of selJob to a SwingWorker; unlike Refresh All, this path fires no table
	 * change of its own.
	 */
	void refreshMenuItem_actionPerformed(ActionEvent e) {
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				agent.refresh(selJob);
				return this;
			}
		};
		worker.start();
	}

	/**
	 * The button stays disabled until the worker body has run refreshAll and fired the job-table
	 * change, so a second Refresh All cannot be started while one is running.
	 */
	void refreshBut_actionPerformed(ActionEvent e) {
		refreshBut.setEnabled(false);
		SwingWorker worker = new SwingWorker() {
			public Object construct() {
				agent.refreshAll();
				agent.jobModel.fireTableDataChanged();
				refreshBut.setEnabled(true);
				return this;
			}
		};
		worker.start();
	}

	/**
	 * A bad IP and a non-numeric port both land in the catch and show the same dialog. A null from
	 * addJob leaves table and selection unchanged with no message. On success the new job becomes
	 * selJob and the Refresh item is clicked in code, which starts its check through the same path
	 * as the popup.
	 */
	void addBut_actionPerformed(ActionEvent e) {
		try {
			String ip = ipTxt.getText();
			// validates the address; throws on bad input
			InetAddress.getByName(ip);
			int port = Integer.parseInt(portTxt.getText());
			ConnectJob job = agent.addJob(ip, port);
			if (job != null) {
				agent.jobModel.fireTableDataChanged();
				selJob = job;
				refreshMenuItem.doClick();
			}
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, "Input Format Error!",
										  "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Acts on selJob from the last popup or Add, then fires the change so the removed row leaves
	 * the table.
	 */
	void removeMenuItem_actionPerformed(ActionEvent e) {
		agent.removeJob(selJob);
		agent.jobModel.fireTableDataChanged();
	}

	/**
	 * Same IP validation as addBut but with no port; the proxy table is repainted after addProxy
	 * returns.
	 */
	void addBut2_actionPerformed(ActionEvent e) {
		try {
			String ip = ipTxt2.getText();
			// validates the address; throws on bad input
			InetAddress.getByName(ip);
			agent.addProxy(ip);
			agent.proxyModel.fireTableDataChanged();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, "Input Format Error!",
										  "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Both lists are copied to arrays first, so the packet and the send loop work on one fixed
	 * snapshot.
	 */
	void syncBut_actionPerformed(ActionEvent e) {
		// the packet ProxySyncThread.handlePacketData reads: 0xFA 0xAE, count, 6 bytes a job
		Object[] jobs = agent.allJobs.toArray(), proxys = agent.allProxys.toArray();
		// The size is a 4-byte header plus 6 bytes a job: two jobs give 16 bytes, with job 0 at
		// offset 4 and job 1 at offset 10.
		byte[] b = new byte[4 + jobs.length * 6];
		b[0] = (byte) 0xfa;
		b[1] = (byte) 0xae;
		Tool.setValue(b, jobs.length, 2, 2);
		for (int i = 0; i < jobs.length; i++)
			System.arraycopy(((ConnectJob) jobs[i]).toSyncByte(), 0, b, 4 + i * 6, 6);
		try {
			// One socket on a free local port sends the same packet to every proxy on
			// JaldeRo.LISTEN_PORT; if resolving or sending to one proxy throws, control jumps to
			// the catch and the proxies after it are skipped.
			DatagramSocket so = new DatagramSocket();
			for (int i = 0; i < proxys.length; i++)
				so.send(new DatagramPacket(b, b.length, InetAddress.getByName(((IPEntry) proxys[i]).ip), JaldeRo.LISTEN_PORT));
			so.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Acts on selIPEntry from the last proxy-table popup.
	 */
	void removeMenuItem2_actionPerformed(ActionEvent e) {
		agent.removeIPEntry(selIPEntry);
		agent.proxyModel.fireTableDataChanged();
	}
}
