// Stand-in for the IDE platform's ColoredListCellRenderer: a list cell drawn from appended text pieces.
package com.intellij.ui;

import javax.swing.JList;
import javax.swing.ListCellRenderer;
import java.awt.Component;

public abstract class ColoredListCellRenderer extends SimpleColoredComponent implements ListCellRenderer<Object> {
  protected abstract void customizeCellRenderer(JList list, Object value, int index, boolean selected, boolean hasFocus);

  @Override
  public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean hasFocus) {
    clear();
    customizeCellRenderer(list, value, index, selected, hasFocus);
    return this;
  }
}
