// Stand-in for the IDE platform's EditorTextFieldJBTableRowRenderer: draws a row as code in an editor field.
package com.intellij.util.ui.table;

import com.intellij.lang.Language;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.ui.EditorTextFieldCellRenderer;

import javax.swing.JComponent;
import javax.swing.JTable;

public abstract class EditorTextFieldJBTableRowRenderer extends EditorTextFieldCellRenderer implements JBTableRowRenderer {
  protected EditorTextFieldJBTableRowRenderer(Project project, Language language, Disposable parent) {
    super(project, language, parent);
  }

  @Override
  public JComponent getRowRendererComponent(JTable table, int row, boolean selected, boolean focused) {
    return (JComponent)getTableCellRendererComponent(table, getText(table, row), selected, focused, row, 0);
  }

  protected abstract String getText(JTable table, int row);

  @Override
  protected String getText(JTable table, Object value, int row, int column) {
    return getText(table, row);
  }
}
