// Stand-in for the IDE platform's ListTableModel: a table model over a list of items, one ColumnInfo per column.
package com.intellij.util.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.table.AbstractTableModel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Unlike the platform class, which is also a sortable and editable model (SortableColumnModel,
 * EditableModel), this stub only extends AbstractTableModel and keeps no sort state.
 */
public class ListTableModel<Item> extends AbstractTableModel {
  private ColumnInfo[] myColumnInfos;
  private List<Item> myItems;

  public ListTableModel(ColumnInfo @NotNull ... columnInfos) {
    this(columnInfos, new ArrayList<>());
  }

  public ListTableModel(ColumnInfo @NotNull [] columnInfos, @NotNull List<Item> items) {
    myColumnInfos = columnInfos;
    myItems = items;
  }

  /** The sort column is not kept here: rows stay in the list's order. */
  public ListTableModel(ColumnInfo @NotNull [] columnInfos, @NotNull List<Item> items, int selectedColumn) {
    this(columnInfos, items);
  }

  public ColumnInfo @NotNull [] getColumnInfos() {
    return myColumnInfos;
  }

  public void setColumnInfos(ColumnInfo @NotNull [] columnInfos) {
    myColumnInfos = columnInfos;
    fireTableStructureChanged();
  }

  public @NotNull List<Item> getItems() {
    return Collections.unmodifiableList(myItems);
  }

  public void setItems(@NotNull List<Item> items) {
    myItems = items;
    fireTableDataChanged();
  }

  public Item getItem(int row) {
    return myItems.get(row);
  }

  public Object getRowValue(int row) {
    return myItems.get(row);
  }

  public int indexOf(Item item) {
    return myItems.indexOf(item);
  }

  public void addRow(Item item) {
    insertRow(myItems.size(), item);
  }

  public void addRows(@NotNull Collection<? extends Item> items) {
    myItems.addAll(items);
    fireTableDataChanged();
  }

  public void insertRow(int row, Item item) {
    myItems.add(row, item);
    fireTableRowsInserted(row, row);
  }

  public void removeRow(int row) {
    myItems.remove(row);
    fireTableRowsDeleted(row, row);
  }

  public void exchangeRows(int row1, int row2) {
    Collections.swap(myItems, row1, row2);
    fireTableRowsUpdated(Math.min(row1, row2), Math.max(row1, row2));
  }

  @Override
  public int getRowCount() {
    return myItems.size();
  }

  @Override
  public int getColumnCount() {
    return myColumnInfos.length;
  }

  @Override
  public String getColumnName(int column) {
    return myColumnInfos[column].getName();
  }

  @Override
  public Class<?> getColumnClass(int column) {
    return myColumnInfos[column].getColumnClass();
  }

  @Override
  @SuppressWarnings("unchecked")
  public Object getValueAt(int row, int column) {
    return myColumnInfos[column].valueOf(myItems.get(row));
  }

  @Override
  @SuppressWarnings("unchecked")
  public boolean isCellEditable(int row, int column) {
    return myColumnInfos[column].isCellEditable(myItems.get(row));
  }

  @Override
  @SuppressWarnings("unchecked")
  public void setValueAt(Object value, int row, int column) {
    if (row < myItems.size()) {
      myColumnInfos[column].setValue(myItems.get(row), value);
      fireTableCellUpdated(row, column);
    }
  }
}
