// Stand-in for the IDE platform's ColoredTableCellRenderer: a table cell built from appended text fragments.
package com.intellij.ui;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import java.awt.Component;

public abstract class ColoredTableCellRenderer extends SimpleColoredComponent implements TableCellRenderer {
  protected abstract void customizeCellRenderer(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column);

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean selected, boolean hasFocus, int row, int column) {
    clear();
    customizeCellRenderer(table, value, selected, hasFocus, row, column);
    return this;
  }

  private final CellState myCellState = new CellState();

  /** Takes the table's colours for the cell's state (kept, not painted, here). */
  protected void acquireState(JTable table, boolean isSelected, boolean hasFocus, int row, int column) {
  }

  protected CellState getCellState() {
    return myCellState;
  }

  public void setPaintFocusBorder(boolean paintFocusBorder) {
  }

  /** The cell's state colours; nothing to copy here. */
  public static class CellState {
    public void updateRenderer(javax.swing.JComponent renderer) {
    }
  }
}
