// Stand-in for the IDE platform's ValidatingTableEditor: an editable table of items, each checked by validate(); the
// items are kept as copies (cloneOf) until they are read back with getItems().
package com.intellij.util.ui;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

import org.jetbrains.annotations.Nullable;

/**
 * The table model here has no isCellEditable or setValueAt, so its cells cannot be edited, and
 * nothing in this stub calls createItem; the platform editor edits cells through the columns and
 * adds new rows with createItem.
 */
public abstract class ValidatingTableEditor<Item> {
  public interface RowHeightProvider {
    int getRowHeight();
  }

  private final List<Item> myItems = new ArrayList<>();
  private ColumnInfo<Item, ?>[] myColumns = new ColumnInfo[0];
  private final JTable myTable = new JTable(new AbstractTableModel() {
    @Override
    public int getRowCount() {
      return myItems.size();
    }

    @Override
    public int getColumnCount() {
      return myColumns.length;
    }

    @Override
    public String getColumnName(int column) {
      return myColumns[column].getName();
    }

    @Override
    public Object getValueAt(int row, int column) {
      return myColumns[column].valueOf(myItems.get(row));
    }
  });
  private final JPanel myContentPane = new JPanel(new BorderLayout());

  protected ValidatingTableEditor() {
    myContentPane.add(new JScrollPane(myTable), BorderLayout.CENTER);
  }

  protected abstract Item cloneOf(Item item);

  protected abstract Item createItem();

  @Nullable
  protected abstract String validate(Item item);

  @SuppressWarnings("unchecked")
  public void setModel(ColumnInfo[] columns, List<? extends Item> items) {
    myColumns = columns;
    myItems.clear();
    for (Item item : items) myItems.add(cloneOf(item));
    ((AbstractTableModel)myTable.getModel()).fireTableStructureChanged();
  }

  public List<Item> getItems() {
    return new ArrayList<>(myItems);
  }

  /** The first problem among the items, or null when all are valid. */
  @Nullable
  public String getFirstError() {
    for (Item item : myItems) {
      String error = validate(item);
      if (error != null) return error;
    }
    return null;
  }

  public JComponent getContentPane() {
    return myContentPane;
  }

  public void setTableHeader(JTableHeader header) {
    myTable.setTableHeader(header);
  }
}
