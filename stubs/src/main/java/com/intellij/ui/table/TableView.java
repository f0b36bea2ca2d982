// Stand-in for the IDE platform's TableView: a table over a ListTableModel that answers in items and sorts its rows by the
// columns' comparators of items; draws nothing of its own.
package com.intellij.ui.table;

import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.ListTableModel;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.DefaultRowSorter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class TableView<Item> extends JBTable {
  public TableView() {
    this(new ListTableModel<>(ColumnInfo.EMPTY_ARRAY));
  }

  public TableView(@NotNull ListTableModel<Item> model) {
    super(model);
    setRowSorter(new ItemRowSorter<>(model));
  }

  @SuppressWarnings("unchecked")
  public @NotNull ListTableModel<Item> getListTableModel() {
    return (ListTableModel<Item>)super.getModel();
  }

  public void setModelAndUpdateColumns(@NotNull ListTableModel<Item> model) {
    setModel(model);
    setRowSorter(new ItemRowSorter<>(model));
  }

  /** Sorts the rows by the items they show, with each column's comparator; a column without one is not sortable. */
  private static final class ItemRowSorter<Item> extends DefaultRowSorter<ListTableModel<Item>, Integer> {
    ItemRowSorter(@NotNull ListTableModel<Item> model) {
      setModelWrapper(new ModelWrapper<>() {
        @Override
        public ListTableModel<Item> getModel() {
          return model;
        }

        @Override
        public int getColumnCount() {
          return model.getColumnCount();
        }

        @Override
        public int getRowCount() {
          return model.getRowCount();
        }

        @Override
        public Object getValueAt(int row, int column) {
          return model.getItem(row);
        }

        @Override
        public Integer getIdentifier(int row) {
          return row;
        }
      });
      ColumnInfo[] columns = model.getColumnInfos();
      for (int i = 0; i < columns.length; i++) {
        Comparator<?> comparator = columns[i].getComparator();
        if (comparator != null) setComparator(i, comparator);
        else setSortable(i, false);
      }
    }
  }

  /** The column's renderer for the row's item where the column gives one, else the table's. */
  @Override
  public javax.swing.table.TableCellRenderer getCellRenderer(int row, int column) {
    ColumnInfo<Item, ?> info = getListTableModel().getColumnInfos()[convertColumnIndexToModel(column)];
    javax.swing.table.TableCellRenderer renderer = info.getRenderer(getListTableModel().getItem(convertRowIndexToModel(row)));
    return renderer != null ? renderer : super.getCellRenderer(row, column);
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
