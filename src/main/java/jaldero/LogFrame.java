/*
 * Shows the stored event logs in a window with one tab per entry in server.allLogs. initLogPane
 * reads each log file as fixed-size records, parses them into Event objects kept in evts, and
 * fills a table whose rows follow the same order. The parallel arrays logPanes, logScrolls,
 * logTables, logModels and evts are all indexed by tab position. Removing rows through the button
 * deletes the events from evts, refreshes the table, and rewrites that log file from the remaining
 * events with a fresh CRC per record.
 */
package jaldero;

import autoraidclass.event.Event;
import autoraidclass.event.EventHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import tool.Tool;

public class LogFrame extends JFrame

{
    static final int COLUMN_WIDTH_INDEX = 50;
    static final int COLUMN_WIDTH_SEVERITY = 50;
    static final int COLUMN_WIDTH_TYPE = 50;
    static final int COLUMN_WIDTH_TIME= 140;
    static final int COLUMN_WIDTH_DESCRIPTION = 600;

  BorderLayout borderLayout1 = new BorderLayout();
  BorderLayout[] borderLayouts;
  JLabel jLabel1 = new JLabel();
  JTabbedPane jTabbedPane1 = new JTabbedPane();
  JPanel[] logPanes;
  JScrollPane[] logScrolls;
  JTable[] logTables;
  LogTableModel[] logModels;
  /**
   * Events per tab, in file order; table row r of tab i is evts[i].get(r).
   */
  ArrayList[] evts;

  JaldeRo server;
  EventHandler evtParsing;

  JPanel jPanel1 = new JPanel();
  JButton removeBut = new JButton();
    /**
     * Shared by getSaveEventByte, which resets it before each record.
     */
    CRC32 crc = new CRC32();

    public LogFrame(JaldeRo server) {
    this.server = server;
    try
    {
        // Parser passed to Event.getEvent for every record that is read.
        evtParsing  = new EventHandler(null);
        evtParsing.init(null);

        // Tabs and tables are filled before layout and pack, so pack sizes the window around them.
        initLogPane();
        jbInit();
        setTitle("Proxy Agent Log Table");
        pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int width = (int)this.getSize().getWidth();
        int height = (int)this.getSize().getHeight();
        // Centres the packed window: an 800x600 window on a 1920x1080 screen is placed at (560,
        // 240).
        this.setBounds( (screenSize.width-width)/2, (screenSize.height - height)/2,
                        width, height);
        show();
    }
    catch(Exception exception)
    {
      // A failure here is only logged, and the frame may then never be shown.
      exception.printStackTrace();
    }
  }

  void initLogPane()
  {
      // Fills server.allLogs first, because every array below is sized from it.
      server.initLogList(null);
      logPanes = new JPanel[server.allLogs.size()];
      logScrolls = new JScrollPane[server.allLogs.size()];
      logTables = new JTable[server.allLogs.size()];
      logModels = new LogTableModel[server.allLogs.size()];
      borderLayouts = new BorderLayout[server.allLogs.size()];
      evts = new ArrayList[server.allLogs.size()];
      String[] columnNames ={"Index", "Severity", "Type", "Time", "Description"};
      for( int i=0; i<server.allLogs.size(); i++)
      {
          LogName lname= (LogName)server.allLogs.get(i);
          int uid = lname.uid;
          logPanes[i] = new JPanel();
          logScrolls[i] = new JScrollPane();
          logTables[i] = new JTable();
          logModels[i] = new LogTableModel(i, lname);
          borderLayouts[i] = new BorderLayout();
          logPanes[i].setLayout(borderLayouts[i]);

          logTables[i].setModel( logModels[i]);

          jTabbedPane1.add(logPanes[i], "UID:"+uid);
          logPanes[i].add(logScrolls[i], BorderLayout.CENTER);
          logScrolls[i].getViewport().add(logTables[i], null);
          evts[i] = new ArrayList();
          // Each log is read from LOGPATH/ip/uid.log.
          String path = JaldeRo.LOGPATH
                        +File.separator+lname.ip
                        +File.separator+lname.uid+".log";
          try
          {
              BufferedInputStream in = new BufferedInputStream(new FileInputStream(path));
              byte[] b = new byte[DeviceHandler.EVTSAVESIZE];
              // Each record is EVTSAVESIZE bytes: the event bytes, then the 4-byte event index at
              // EVTSIZE.
              while( in.read(b, 0, b.length) != -1 )
              {
                  long index = Tool.getLong(b, DeviceHandler.EVTSIZE,4);
                  Event event = Event.getEvent(b,evtParsing,index);
                  evts[i].add(event);
              }
              in.close();
              logModels[i].setDataVector(evts[i], columnNames);


              TableColumn column = logTables[i].getColumnModel().getColumn(0);
              // The index column is hidden by giving it zero width.
              column.setMaxWidth(0);
              column.setMinWidth(0);

              TableColumn column2 = logTables[i].getColumnModel().getColumn(1);
              column2.setMaxWidth(COLUMN_WIDTH_SEVERITY);
              column2.setMinWidth(COLUMN_WIDTH_SEVERITY);
              column2.setCellRenderer(new LogTableCellRender());

              TableColumn column3 = logTables[i].getColumnModel().getColumn(2);
              column3.setMaxWidth(COLUMN_WIDTH_TYPE);
              column3.setMinWidth(COLUMN_WIDTH_TYPE);
              column3.setCellRenderer(new LogTableCellRender());

              TableColumn column4 = logTables[i].getColumnModel().getColumn(3);
              column4.setMaxWidth(COLUMN_WIDTH_TIME);
              column4.setMinWidth(COLUMN_WIDTH_TIME);
              column4.setCellRenderer(new LogTableCellRender());


              TableColumn column5 = logTables[i].getColumnModel().getColumn(4);
              column5.setCellRenderer(new LogTableCellRender());
              column5.setMinWidth(COLUMN_WIDTH_DESCRIPTION);

          }
          catch(IOException ex)
          {
              // A missing or unreadable file is only logged; its tab keeps an empty table without
              // the column settings, and the loop goes on to the next log.
              ex.printStackTrace();
          }
      }
  }

  void jbInit() throws Exception {
    jLabel1.setFont(new java.awt.Font("Dialog", 1, 15));
      jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
      jLabel1.setHorizontalTextPosition(SwingConstants.CENTER);
    jLabel1.setText("Controller Device Log List");
    this.getContentPane().setLayout( borderLayout1);
    removeBut.setText("Remove Selected Row(s)");
    removeBut.addActionListener(new LogFrame_removeBut_actionAdapter(this));
    getContentPane().add(jLabel1, BorderLayout.NORTH);
    getContentPane().add(jTabbedPane1, BorderLayout.CENTER);
    getContentPane().add(jPanel1, BorderLayout.SOUTH);
      jPanel1.add(removeBut, null);
  }


  /**
   * Builds one record in the layout initLogPane reads: source bytes from 0, event index at
   * EVTSIZE, and the CRC32 of the first CHECKOFFSET bytes stored at CHECKOFFSET.
   */
  private byte[] getSaveEventByte(Event event)
  {
      byte[] b = new byte[DeviceHandler.EVTSAVESIZE];
      Tool.setValue(b, event.index,DeviceHandler.EVTSIZE,4);
      System.arraycopy(event.getSourceByte(),0,b, 0, event.getSourceByte().length);
      crc.reset();
      crc.update(b,0,DeviceHandler.CHECKOFFSET);
      Tool.setValue(b, crc.getValue(),DeviceHandler.CHECKOFFSET,4);
      return b;
  }

  class LogTableModel extends DefaultTableModel
  {
      /**
       * Tab position, used to reach evts[index]; uid and ip rebuild the log file path.
       */
      int index;
      int uid;
      String ip;
      public LogTableModel(int index, LogName lname)
      {
          this.index = index;
          this.uid = lname.uid;
          this.ip = lname.ip;
      }
      public void setDataVector( ArrayList data, Object[] columnNames)
      {
          Vector columnIdentifiers = new Vector();
          for(int i=0; i<columnNames.length; i++)
          {
              columnIdentifiers.add(columnNames[i]);
          }
          Vector dataVector = new Vector();
          for( Iterator itr=data.iterator(); itr.hasNext(); )
          {
              Event e = (Event)itr.next();
              // Rows are built in the list's order, which removeRows relies on to map row numbers
              // back to events.
              dataVector.add(e.toTableVector2());
          }
          setDataVector(dataVector, columnIdentifiers);

      }
      public boolean isCellEditable(int row, int col)
      {
          // The table is read-only; its contents change only through row removal.
          return false;
      }

      public void removeRows(int[] rows)
      {
          // Selected rows are turned into events before anything is removed, because removing by
          // position one at a time would shift the later indices.
          ArrayList modifyList = new ArrayList();
          for(int i=0; i<rows.length;i++)
          {
              modifyList.add(evts[index].get(rows[i]));
          }
          // removeAll drops every element equal to a selected one.
          evts[index].removeAll(modifyList);
          Vector dataVector = new Vector();
          for( Iterator itr=evts[index].iterator(); itr.hasNext(); )
          {
              Event e = (Event)itr.next();
              dataVector.add(e.toTableVector2());
          }
          this.dataVector = dataVector;
          fireTableDataChanged();
          String path = JaldeRo.LOGPATH
                        +File.separator+ip
                        +File.separator+uid+".log";
          try
          {
              // The file is opened for overwrite, so it is rewritten with only the remaining
              // events; with 5 events and rows {0, 2} selected, 3 records are written.
              BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(path));
              for( Iterator itr=evts[index].iterator(); itr.hasNext(); )
              {
                  Event e = (Event)itr.next();
                  out.write(getSaveEventByte(e));
              }
              out.close();
          }
          catch (IOException ex)
          {
              ex.printStackTrace();
          }

      }
  }
  class LogTableCellRender extends DefaultTableCellRenderer
  {
      public LogTableCellRender()
      {
      }
      public Component getTableCellRendererComponent(JTable table, Object obj,
                                                     boolean isSelected, boolean hasFocus,
                                         int row, int column )
      {
          // The superclass sets colours and text first; the switch then replaces the text or adds
          // icons per column.
          super.getTableCellRendererComponent(table, obj, isSelected, hasFocus, row, column);
          switch(column)
          {
            // Column 1 is severity, 2 event type, 3 time and 4 description; column 0 keeps the
            // superclass rendering.
            case 1:
              setHorizontalAlignment(SwingConstants.CENTER);
              // Severity 1, 2 and 3 get icons; any other value none.
              switch(Integer.parseInt(obj.toString()))
              {
                  case 1:
                      this.setIcon(new ImageIcon(LogFrame.class.getResource("gif/info.gif")));
                      this.setToolTipText("Information");
                      break;
                  case 2:
                      this.setIcon(new ImageIcon(LogFrame.class.getResource("gif/warning.gif")));
                      this.setToolTipText("Warning");
                      break;
                  case 3:
                      this.setIcon(new ImageIcon(LogFrame.class.getResource("gif/error.gif")));
                      this.setToolTipText("Error");
                      break;
                  default:
                      this.setIcon(null);
                      this.setToolTipText(null);
                      break;
              }
              this.setText("");
              break;
            case 2:
              setHorizontalAlignment(SwingConstants.CENTER);
              // Type codes 1, 17, 18, 33 and 63 get their own tooltip; any other code shows the
              // system icon as a general event.
              switch(Integer.parseInt(obj.toString()))
              {
                  case 1:
                      this.setIcon(new ImageIcon(LogFrame.class.getResource("gif/monitor_over.gif")));
                      this.setToolTipText("Controller Event");
                      break;
                  case 17:
                      this.setIcon(new ImageIcon(LogFrame.class.getResource("gif/phyicaldrive.gif")));
                      this.setToolTipText("Drive Event");
                      break;
                  case 18:
                      this.setIcon(new ImageIcon(LogFrame.class.getResource("gif/hostchannel.gif")));
                      this.setToolTipText("Channel Event");
                      break;
                  case 33:
                      this.setIcon(new ImageIcon(LogFrame.class.getResource("gif/ld.gif")));
                      this.setToolTipText("Logical Drive Event");
                      break;
                  case 63:
                      this.setIcon(new ImageIcon(LogFrame.class.getResource("gif/systeminfo.gif")));
                      this.setToolTipText("System Event");
                      break;
                  default:
                      this.setIcon(new ImageIcon(LogFrame.class.getResource("gif/systeminfo.gif")));
                      this.setToolTipText("General Event");
                      break;
              }
              this.setText("");
              break;
            case 3:
                // The time cell must hold a Long of milliseconds since the epoch.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                this.setText( sdf.format(new Date(((Long)obj).longValue())));
              break;
            case 4:
                String str = obj.toString();
                if(str.length()==0)
                {
                    // An empty description is replaced by a placeholder text.
                    str = "No Device Information for Translation...";

                }
                this.setToolTipText(str);
                this.setText(str);
                break;
          }
          return this;

       }
  }

  void removeBut_actionPerformed(ActionEvent e) {
      // If no tab exists, the index is -1 and there is nothing to remove.
      int index = jTabbedPane1.getSelectedIndex();
      if( index == -1 )
          return;
      int[] rows = logTables[index].getSelectedRows();
      if( rows.length>0 )
      {
          // Confirmation is asked only when some rows are selected; Cancel or closing the dialog
          // leaves the log untouched.
          int input= JOptionPane.showConfirmDialog(this,
              "Are you sure?",
              "Remove Selected Row(s) Warnning",
              JOptionPane.OK_CANCEL_OPTION,
              JOptionPane.QUESTION_MESSAGE);

          if(input==JOptionPane.OK_OPTION)
          {
              logModels[index].removeRows(rows);
          }
      }
  }
}
