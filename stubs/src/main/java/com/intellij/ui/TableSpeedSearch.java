// Stand-in for the IDE platform's TableSpeedSearch: type-to-find in a table: the text typed into the table selects the first row
// with a cell that matches it, read by the convertor.
package com.intellij.ui;

import com.intellij.util.containers.Convertor;

import javax.swing.JTable;

public class TableSpeedSearch {
  private final JTable myTable;
  private final Convertor<Object, String> myToStringConvertor;
  private SpeedSearchComparator myComparator = new SpeedSearchComparator(false);

  public TableSpeedSearch(JTable table) {
    this(table, o -> o == null ? "" : o.toString());
  }

  public TableSpeedSearch(JTable table, Convertor<Object, String> toStringConvertor) {
    myTable = table;
    myToStringConvertor = toStringConvertor;
    table.addKeyListener(new java.awt.event.KeyAdapter() {
      private final StringBuilder myTyped = new StringBuilder();

      @Override
      public void keyTyped(java.awt.event.KeyEvent e) {
        myTyped.append(e.getKeyChar());
        for (int row = 0; row < myTable.getRowCount(); row++) {
          for (int column = 0; column < myTable.getColumnCount(); column++) {
            if (!isMatchingElement(myTable.getValueAt(row, column), myTyped.toString())) continue;
            myTable.setRowSelectionInterval(row, row);
            return;
          }
        }
      }
    });
  }

  public void setComparator(SpeedSearchComparator comparator) {
    myComparator = comparator;
  }

  /** Whether the typed text matches the cell's value. */
  public boolean isMatchingElement(Object element, String pattern) {
    String text = myToStringConvertor.convert(element);
    return text != null && myComparator.matchingFragments(pattern, text);
  }
}
