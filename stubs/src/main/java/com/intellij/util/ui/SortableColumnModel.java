// Stand-in for the IDE platform's SortableColumnModel: a model whose columns are ColumnInfos that may be sorted.
package com.intellij.util.ui;

import javax.swing.RowSorter;

public interface SortableColumnModel {
  ColumnInfo[] getColumnInfos();

  void setSortable(boolean sortable);

  boolean isSortable();

  Object getRowValue(int row);

  RowSorter.SortKey getDefaultSortKey();
}
