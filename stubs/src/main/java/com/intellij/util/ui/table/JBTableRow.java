// Stand-in for the IDE platform's JBTableRow: the values of one row of a table being edited.
package com.intellij.util.ui.table;

public interface JBTableRow {
  Object getValueAt(int column);
}
