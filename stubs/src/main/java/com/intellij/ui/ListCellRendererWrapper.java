// Stand-in for the IDE platform's ListCellRendererWrapper: a list cell renderer that subclasses fill
// in through customize and setText.
package com.intellij.ui;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import java.awt.Component;

public abstract class ListCellRendererWrapper<T> implements ListCellRenderer<T> {
  private final DefaultListCellRenderer myRenderer = new DefaultListCellRenderer();
  private String myText;
  private javax.swing.Icon myIcon;

  public abstract void customize(JList list, T value, int index, boolean selected, boolean hasFocus);

  /** Shows the cell as a separator line; the stand-in draws none. */
  public final void setSeparator() {
  }

  public final void setText(String text) {
    myText = text;
  }

  public final void setIcon(javax.swing.Icon icon) {
    myIcon = icon;
  }

  @Override
  public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus) {
    myText = null;
    myIcon = null;
    customize(list, value, index, selected, hasFocus);
    JLabel label = (JLabel)myRenderer.getListCellRendererComponent(list, value, index, selected, hasFocus);
    if (myText != null) label.setText(myText);
    label.setIcon(myIcon);
    return label;
  }
}
