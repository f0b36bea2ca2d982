// Stand-in for the IDE platform's ComboBoxTableRenderer: a table cell editor choosing among given values.
package com.intellij.openapi.ui;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

public class ComboBoxTableRenderer<T> extends DefaultCellEditor {
  public ComboBoxTableRenderer(T[] values) {
    super(new JComboBox<>(values));
  }

  public ComboBoxTableRenderer<T> withClickCount(int clickCount) {
    setClickCountToStart(clickCount);
    return this;
  }
}
