// Stand-in for the IDE platform's JBList: a Swing list.
package com.intellij.ui.components;

import javax.swing.JList;

public class JBList<E> extends JList<E> {
  /** Whether a busy sign is painted over the list; the stand-in paints none. */
  public void setPaintBusy(boolean paintBusy) {
  }

  public JBList() {
  }

  public JBList(E[] items) {
    super(items);
  }

  public JBList(javax.swing.ListModel<E> model) {
    super(model);
  }
}
