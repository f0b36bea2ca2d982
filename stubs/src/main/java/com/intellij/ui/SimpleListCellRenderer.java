// Stand-in for the IDE platform's SimpleListCellRenderer: a list cell renderer that shows one text per item.
package com.intellij.ui;

import com.intellij.util.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import java.awt.Component;

public abstract class SimpleListCellRenderer<T> extends JLabel implements ListCellRenderer<T> {
  /** A renderer showing getText's text for an item, and nullValue for no item. */
  public static <T> SimpleListCellRenderer<T> create(String nullValue, Function<? super T, String> getText) {
    return new SimpleListCellRenderer<>() {
      @Override
      public void customize(JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus) {
        setText(value == null ? nullValue : getText.fun(value));
      }
    };
  }

  public abstract void customize(JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus);

  @Override
  public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected, boolean cellHasFocus) {
    customize(list, value, index, isSelected, cellHasFocus);
    return this;
  }
}
