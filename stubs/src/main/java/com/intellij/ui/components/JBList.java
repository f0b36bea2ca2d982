// Stand-in for the IDE platform's JBList: a Swing list.
package com.intellij.ui.components;

import javax.swing.JList;

public class JBList<E> extends JList<E> {
  public JBList() {
  }

  public JBList(E[] items) {
    super(items);
  }

  public JBList(javax.swing.ListModel<E> model) {
    super(model);
  }
}
