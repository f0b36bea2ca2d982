// Stand-in for the IDE platform's JBTableRowRenderer: draws one whole row of a table.
package com.intellij.util.ui.table;

import javax.swing.JComponent;
import javax.swing.JTable;

public interface JBTableRowRenderer {
  JComponent getRowRendererComponent(JTable table, int row, boolean selected, boolean focused);
}
