// Stand-in for the IDE platform's TableUtil: small helpers for editing, selection and row removal in tables.
package com.intellij.ui;

import com.intellij.util.ui.ListTableModel;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public final class TableUtil {
  /** Limits which cells may be selected; the stand-in table selects freely. */
  public static void configureAllowedCellSelection(JTable table, com.intellij.openapi.util.Condition<? super java.awt.Point> allowed) {
  }

  private TableUtil() {
  }

  /** Ends an edit in progress, keeping its value. */
  public static void stopEditing(JTable table) {
    if (table.isEditing() && table.getCellEditor() != null) table.getCellEditor().stopCellEditing();
  }

  public static void editCellAt(JTable table, int row, int column) {
    if (row >= 0 && row < table.getRowCount() && column >= 0 && column < table.getColumnCount()) {
      table.editCellAt(row, column);
    }
  }

  public static void scrollSelectionToVisible(JTable table) {
    int row = table.getSelectedRow();
    if (row >= 0) table.scrollRectToVisible(table.getCellRect(row, 0, true));
  }

  /** Removes the selected rows from a list-backed or default table model, last first. */
  public static void removeSelectedItems(JTable table) {
    stopEditing(table);
    int[] rows = table.getSelectedRows();
    TableModel model = table.getModel();
    for (int i = rows.length - 1; i >= 0; i--) {
      int row = table.convertRowIndexToModel(rows[i]);
      if (model instanceof ListTableModel) ((ListTableModel<?>)model).removeRow(row);
      else if (model instanceof DefaultTableModel) ((DefaultTableModel)model).removeRow(row);
    }
    table.clearSelection();
  }
}
