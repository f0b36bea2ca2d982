// Stand-in for the IDE platform's SimpleListCellRenderer: a list cell drawn as a label that a customizer fills in.
package com.intellij.ui;

import java.awt.Component;
import java.util.function.Function;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public abstract class SimpleListCellRenderer<T> extends JLabel implements ListCellRenderer<T> {
  /** Fills in the label for one value. */
  @FunctionalInterface
  public interface Customizer<T> {
    void customize(JLabel label, T value, int index);
  }

  public static <T> SimpleListCellRenderer<T> create(Customizer<? super T> customizer) {
    return new SimpleListCellRenderer<>() {
      @Override
      public void customize(JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus) {
        customizer.customize(this, value, index);
      }
    };
  }

  /** Shows the text the function gives for a value, or the null text for none. */
  public static <T> SimpleListCellRenderer<T> create(String nullValue, Function<? super T, String> getText) {
    return create((label, value, index) -> label.setText(value == null ? nullValue : getText.apply(value)));
  }

  public abstract void customize(JList<? extends T> list, T value, int index, boolean selected, boolean hasFocus);

  @Override
  public Component getListCellRendererComponent(JList<? extends T> list, T value, int index, boolean isSelected, boolean cellHasFocus) {
    setText(null);
    setIcon(null);
    customize(list, value, index, isSelected, cellHasFocus);
    return this;
  }
}
