/*
 * Forwards Refresh menu item clicks to the owning ConfigFrame's refreshMenuItem_actionPerformed,
 * so both popup clicks and addBut's doClick reach the same refresh.
 */
package jaldero;

import java.awt.event.ActionEvent;

class ConfigFrame_refreshMenuItem_actionAdapter implements java.awt.event.ActionListener {
ConfigFrame adaptee;

  ConfigFrame_refreshMenuItem_actionAdapter(ConfigFrame adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.refreshMenuItem_actionPerformed(e);
  }
}
