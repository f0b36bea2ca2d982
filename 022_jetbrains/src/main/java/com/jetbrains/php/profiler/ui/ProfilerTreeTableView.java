/*
 * Tree table over a ProfilerTreeTableModel that lets each ColumnInfo choose the renderer for the
 * node shown in a row. It sizes columns from the widths the ColumnInfos report whenever a model is
 * set.
 */
package com.jetbrains.php.profiler.ui;

import com.intellij.ui.treeStructure.treetable.TreeTable;
import com.intellij.ui.treeStructure.treetable.TreeTableModel;
import com.intellij.util.ui.ColumnInfo;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.jetbrains.annotations.NotNull;

public class ProfilerTreeTableView extends TreeTable {
  public ProfilerTreeTableView(@NotNull ProfilerTreeTableModel treeTableModel) {
    super(treeTableModel);
  }

  /**
   * The row's node is the last component of the tree path shown at that row. A null renderer from
   * the ColumnInfo, as TreeTableColumnInfo returns by default, falls back to the table's standard
   * renderer.
   */
  @Override
  public TableCellRenderer getCellRenderer(int row, int column) {
    Object node = getRowElement(row);
    final TableCellRenderer renderer = getColumnInfo(column).getRenderer(node);
    return renderer != null ? renderer : super.getCellRenderer(row, column);
  }

  /**
   * Converts the view column to the model index first, so columns moved by the user still map to
   * their own ColumnInfo.
   */
  @SuppressWarnings({"unchecked"})
  protected final ColumnInfo<Object, ?> getColumnInfo(int column) {
    return ((ProfilerTreeTableModel)getTableModel()).getColumnInfos()[convertColumnIndexToModel(column)];
  }

  protected Object getRowElement(int row) {
    return getTree().getPathForRow(row).getLastPathComponent();
  }

  @Override
  public void setModel(TreeTableModel treeTableModel) {
    super.setModel(treeTableModel);
    updateColumnSizes();
  }

  /**
   * Each column whose ColumnInfo reports a width other than -1 has its header measured with the
   * header renderer. The larger of the two widths plus 20 becomes both the maximum and the
   * preferred width; for example, a width of 60 under a header 80 wide gives 100. Columns
   * reporting -1 keep their sizes, and a missing header counts as zero width.
   */
  private void updateColumnSizes() {
    JTableHeader tableHeader = getTableHeader();
    TableCellRenderer headerRenderer = tableHeader == null ? null : tableHeader.getDefaultRenderer();
    ProfilerTreeTableModel tableModel = (ProfilerTreeTableModel) getTableModel();
    ColumnInfo[] columnInfos = tableModel.getColumnInfos();
    for (int i = 0; i < columnInfos.length; i++) {
      TableColumn tableColumn = getColumnModel().getColumn(i);

      Component headerComponent = headerRenderer == null
                                  ? null
                                  : headerRenderer.getTableCellRendererComponent(this, tableColumn.getHeaderValue(), false, false, 0, 0);
      final Dimension headerSize = headerComponent == null ? new Dimension(0, 0) : headerComponent.getPreferredSize();
      ColumnInfo columnInfo = columnInfos[i];
      final int width = columnInfo.getWidth(this);
      if (width > -1) {
        int actualWidth = Math.max(width, headerSize.width) + 20;
        tableColumn.setMaxWidth(actualWidth);
        tableColumn.setPreferredWidth(actualWidth);
      }
    }
  }
}
