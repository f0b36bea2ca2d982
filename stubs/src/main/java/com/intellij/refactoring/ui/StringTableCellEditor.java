// Stand-in for the IDE platform's StringTableCellEditor: edits a table cell as plain text.
package com.intellij.refactoring.ui;

import com.intellij.openapi.project.Project;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import java.awt.Component;

public class StringTableCellEditor extends javax.swing.AbstractCellEditor implements TableCellEditor {
  private final JTextField myField = new JTextField();

  /**
   * The project is ignored; the platform's editor builds its text field with it.
   */
  public StringTableCellEditor(Project project) {
  }

  @Override
  public Object getCellEditorValue() {
    return myField.getText();
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
    myField.setText(value == null ? "" : value.toString());
    return myField;
  }
}
