// Stand-in for the IDE platform's TableSpeedSearch: type-to-find in a table; the stand-in keeps the table and how a cell reads.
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
