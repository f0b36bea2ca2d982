// Stand-in for the IDE platform's HtmlListCellRenderer: a list cell renderer that subclasses fill with text and an icon.
package com.intellij.ui;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

public abstract class HtmlListCellRenderer<T> extends ColoredListCellRenderer {
  protected HtmlListCellRenderer(ListCellRenderer<? super T> original) {
  }

  protected abstract void doCustomize(JList list, T value, int index, boolean selected, boolean hasFocus);

  @SuppressWarnings("unchecked")
  @Override
  protected void customizeCellRenderer(JList list, Object value, int index, boolean selected, boolean hasFocus) {
    doCustomize(list, (T)value, index, selected, hasFocus);
  }
}
