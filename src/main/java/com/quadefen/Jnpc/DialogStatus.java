/*
 * Shows a non-resizable dialog whose two-column table lists the Jnpc log and each service from
 * NpcMain with a coloured status icon. The constructor builds the layout, installs
 * StatusTableModel, adds the rows and then starts a daemon thread. Every 5 seconds that thread
 * asks NpcMain.cfgHandler() whether each entry has failed or is enabled and sets the matching icon
 * on the event thread.
 */
package com.quadefen.Jnpc;

import com.borland.jbcl.layout.PaneConstraints;
import com.borland.jbcl.layout.PaneLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ComponentEvent;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

public class DialogStatus extends JDialog implements Runnable {
    NpcMain             m_main = null;
    Thread              m_thread;
    ImageIcon           ICON_DISABLED;
    ImageIcon           ICON_ENABLED;
    ImageIcon           ICON_ERROR;
    JPanel              panelMod = new JPanel();
    TitledBorder        titledBorder1;
    TitledBorder        titledBorder2;
    TitledBorder        titledBorder3;
    JScrollPane         jScrollPane1 = new JScrollPane();
    JTable              jTableStatus = new JTable();
    PaneLayout          paneLayout1 = new PaneLayout();
    /**
     * Any exception thrown during setup is printed rather than propagated, so the dialog may be
     * left partly built and without a polling thread.
     */
    DialogStatus(Frame frame, String title, boolean modal) {
        super(frame,title,modal);
        try {
            jbInit();
            setSize(480,180);
            jTableStatus.setModel(new StatusTableModel());
            initialDialog();
            // The thread starts only after initialDialog has created the rows and the three icons
            // that scanModStatus relies on.
            m_thread = new Thread(this);
            m_thread.setDaemon(true);
            m_thread.start();
            this.repaint();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    public DialogStatus(NpcMain aMain) {
        this(null,"Service Status",false);
        m_main = aMain;
    }
    private void jbInit() throws Exception {
        titledBorder1 = new TitledBorder("");
        titledBorder2 = new TitledBorder("");
        titledBorder3 = new TitledBorder("");
        panelMod.setBorder(titledBorder2);
        panelMod.setPreferredSize(new Dimension(478, 212));
        panelMod.setLayout(paneLayout1);
        jScrollPane1.setMaximumSize(new Dimension(32767, 32767));
        jScrollPane1.setPreferredSize(new Dimension(460, 180));
        this.setResizable(false);
        this.getContentPane().add(panelMod, BorderLayout.CENTER);
        panelMod.add(jScrollPane1, new PaneConstraints("jScrollPane1", "jScrollPane1", "Root", 1.0F));
        jScrollPane1.getViewport().add(jTableStatus, null);
    }
    class StatusTableModel extends DefaultTableModel {
        String[] COLUMN_HEADER = new String[] {"Service Name","Current Status"};
        public int getColumnCount() { return COLUMN_HEADER.length; }
        public String getColumnName(int aIndex) {
            return COLUMN_HEADER[aIndex];
        }
        /**
         * JTable picks its renderer from this class: column 0 shows text, while column 1 draws the
         * ImageIcon as an image.
         */
        public Class getColumnClass(int aIndex) {
            if (aIndex == 0) {
                return String.class;
            }
            return ImageIcon.class;
        }
        /**
         * Read-only, so users cannot overwrite the icons that the polling thread sets.
         */
        public boolean isCellEditable(int row, int col) {
            return false;
        }
    }
    void initialDialog() {
        Vector vecLine;
        vecLine = new Vector();
        // Row 0 is always the log entry and service i goes in row i + 1; every row starts red
        // until the first scan.
        vecLine.add("Jnpc Log");
        vecLine.add(new ImageIcon(DialogStatus.class.getResource("img/red.gif")));
        ((StatusTableModel)jTableStatus.getModel()).addRow(vecLine);
        for (int i = 0; i < NpcMain.SERVICE_NAME.length; i++) {
            vecLine = new Vector();
            // Rows show SERVICE_DESC while scanModStatus looks up SERVICE_NAME by the same index,
            // so both arrays must stay in the same order.
            vecLine.add(NpcMain.SERVICE_DESC[i]);
            vecLine.add(new ImageIcon(DialogStatus.class.getResource("img/red.gif")));
            ((StatusTableModel)jTableStatus.getModel()).addRow(vecLine);
        }
        jTableStatus.getColumnModel().getColumn(0).setPreferredWidth(200);
        jTableStatus.getColumnModel().getColumn(1).setPreferredWidth(1);
        ICON_ENABLED = new ImageIcon(DialogStatus.class.getResource("img/green.gif"));
        ICON_DISABLED = new ImageIcon(DialogStatus.class.getResource("img/red.gif"));
        ICON_ERROR = new ImageIcon(DialogStatus.class.getResource("img/evtWarn1.gif"));
        return;
    }

    void scanModStatus() {
        Icon icon = null;
        // Failure takes precedence over enabled: a failed LOG shows the warning icon even if it is
        // also enabled.
        if (NpcMain.cfgHandler().IsFailed("LOG")) {
            icon = ICON_ERROR;
        }else{
            if (NpcMain.cfgHandler().IsEnabled("LOG")) {
                icon = ICON_ENABLED;
            }else{
                icon = ICON_DISABLED;
            }
        }

        jTableStatus.getModel().setValueAt(icon,0,1);

        for (int i = 0; i < NpcMain.SERVICE_NAME.length; i++) {
            if (NpcMain.cfgHandler().IsFailed(NpcMain.SERVICE_NAME[i])) {
                icon = ICON_ERROR;
            }else{
                if (NpcMain.cfgHandler().IsEnabled(NpcMain.SERVICE_NAME[i])) {
                    icon = ICON_ENABLED;
                }else{
                    icon = ICON_DISABLED;
                }
            }

            // With two services, the loop updates cells (1,1) and (2,1) after the log's (0,1),
            // matching the row order built in initialDialog.
            jTableStatus.getModel().setValueAt(icon,i+1,1);
        }

        return;
    }

    // Refresh the status icons every 5 seconds until interrupted
    public void run() {
        try {
            // An interrupt, whether seen here or thrown from sleep or invokeAndWait, ends the loop
            // silently through the empty catch.
            while (!m_thread.currentThread().isInterrupted()) {
                javax.swing.SwingUtilities.invokeAndWait(this::scanModStatus); // the table model belongs to the event thread
                // Thread.sleep is static and pauses the calling thread, here the polling thread,
                // for 5000 ms between refreshes.
                m_thread.sleep(5000);
            }
        }
        catch(Exception e)   {
        }
    }

    void jTableStatus_componentResized(ComponentEvent e) {
        System.out.println(jTableStatus.getSize().width + " " + jTableStatus.getSize().height);
    }
}
