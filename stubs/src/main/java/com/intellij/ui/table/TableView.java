// Stand-in for the IDE platform's TableView: a table over a ListTableModel that answers in items; draws nothing of its own.
package com.intellij.ui.table;

import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TableView<Item> extends JBTable {
  public TableView() {
    this(new ListTableModel<>(ColumnInfo.EMPTY_ARRAY));
  }

  public TableView(@NotNull ListTableModel<Item> model) {
    super(model);
  }

  @SuppressWarnings("unchecked")
  public @NotNull ListTableModel<Item> getListTableModel() {
    return (ListTableModel<Item>)super.getModel();
  }

  public void setModelAndUpdateColumns(@NotNull ListTableModel<Item> model) {
    setModel(model);
  }

  public @NotNull List<Item> getItems() {
    return getListTableModel().getItems();
  }

  /** The items of the selected rows. */
  public @NotNull List<Item> getSelection() {
    List<Item> result = new ArrayList<>();
    for (int row : getSelectedRows()) {
      result.add(getListTableModel().getItem(convertRowIndexToModel(row)));
    }
    return result;
  }

  public @NotNull List<Item> getSelectedObjects() {
    return getSelection();
  }

  /** Selects the rows of the given items. */
  public void setSelection(@NotNull Collection<? extends Item> items) {
    clearSelection();
    List<Item> all = getItems();
    for (int i = 0; i < all.size(); i++) {
      if (items.contains(all.get(i))) {
        int row = convertRowIndexToView(i);
        addRowSelectionInterval(row, row);
      }
    }
  }

  public @Nullable Item getSelectedObject() {
    int row = getSelectedRow();
    return row < 0 ? null : getListTableModel().getItem(convertRowIndexToModel(row));
  }

  /** Fits the columns to their contents; the stand-in table keeps Swing's widths. */
  public void updateColumnSizes() {
  }

  /** Ends an edit in progress, keeping its value. */
  public void stopEditing() {
    if (getCellEditor() != null) getCellEditor().stopCellEditing();
  }
}
