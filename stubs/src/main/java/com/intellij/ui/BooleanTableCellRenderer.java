// Stand-in for the IDE platform's BooleanTableCellRenderer: shows a boolean table cell as a check box.
package com.intellij.ui;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import java.awt.Component;

public class BooleanTableCellRenderer extends JCheckBox implements TableCellRenderer {
  public BooleanTableCellRenderer() {
    setHorizontalAlignment(SwingConstants.CENTER);
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
                                                 int column) {
    setSelected(Boolean.TRUE.equals(value));
    return this;
  }
}
