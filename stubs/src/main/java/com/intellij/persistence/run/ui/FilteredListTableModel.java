// Stand-in for the database plug-in's FilteredListTableModel: a table model whose columns can be hidden; it keeps the full list.
package com.intellij.persistence.run.ui;

import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;

import java.util.ArrayList;
import java.util.List;

public class FilteredListTableModel<Item> extends ListTableModel<Item> {
  private final ColumnInfo[] myOriginalColumns;
  private final java.util.Set<ColumnInfo> myHidden = new java.util.HashSet<>();

  public FilteredListTableModel(ColumnInfo[] columnInfos) {
    this(columnInfos, new ArrayList<>(), -1);
  }

  public FilteredListTableModel(ColumnInfo[] columnInfos, List<Item> items, int selectedColumn) {
    super(columnInfos, items, selectedColumn);
    myOriginalColumns = columnInfos;
  }

  /** Shows or hides a column, keeping the columns in their original order. */
  public void setColumnEnabled(ColumnInfo column, boolean enabled) {
    if (enabled) myHidden.remove(column);
    else myHidden.add(column);
    List<ColumnInfo> shown = new ArrayList<>();
    for (ColumnInfo info : myOriginalColumns) {
      if (!myHidden.contains(info)) shown.add(info);
    }
    setColumnInfos(shown.toArray(new ColumnInfo[0]));
  }

  /** Every column, the hidden ones too. */
  public ColumnInfo[] getOriginalColumnInfos() {
    return myOriginalColumns;
  }
}
