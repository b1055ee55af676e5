/*
 * Forwards clicks on the remove button to LogFrame.removeBut_actionPerformed, which does the
 * removal.
 */
package jaldero;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LogFrame_removeBut_actionAdapter implements ActionListener {
  LogFrame adaptee;

  LogFrame_removeBut_actionAdapter(LogFrame adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.removeBut_actionPerformed(e);
  }
}
