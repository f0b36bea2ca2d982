/*
 * A tree table that takes its cell renderers and column widths from the ColumnInfo array of a
 * ProfilerTreeTableModel, so it requires that model type. Installing a model triggers a pass that
 * sizes the columns. For each cell, the column's ColumnInfo is asked for a renderer for the row's
 * node, and the table default is used if it gives none.
 */
package com.jetbrains.php.profiler.ui;

import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.treeStructure.treetable.TreeTable;
import com.intellij.ui.treeStructure.treetable.TreeTableModel;
import com.intellij.util.ui.ColumnInfo;
import com.jetbrains.php.profiler.ui.xmodel.presenter.ProfilerNodePresenter;
import com.jetbrains.php.profiler.xdebug.model2.XCall;
import com.jetbrains.php.profiler.xdebug.model2.XCallable;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JTree;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jetbrains.annotations.NotNull;

/**
 * Wrapper for com.intellij.ui.treeStructure.treetable.TreeTable to render ColumnInfo objects with ProfilerTreeNode dataModel.
 */
public class ProfilerTreeTableView extends TreeTable {
  public ProfilerTreeTableView(@NotNull final ProfilerTreeTableModel treeTableModel) {
    super(treeTableModel);
  }

  /**
   * Called after each new model, which resets the tree's settings and cell renderer: the root is
   * shown without a handle, each row as its callable (a call row: the callable it ran), and one row
   * is selected at a time.
   */
  protected void onModelUpdated() {
    getTree().setShowsRootHandles(false);
    getTree().setLineStyleAngled();
    getTree().setRootVisible(true);
    setTreeCellRenderer(new ColoredTreeCellRenderer() {
      @Override
      public void customizeCellRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The cast requires every tree node to be a DefaultMutableTreeNode, whose user object
        // holds the profiler data.
        Object o = ((DefaultMutableTreeNode)value).getUserObject();
        if (o instanceof XCall) o = ((XCall)o).getCallable();
        // Any other user object gets nothing appended, so its cell stays blank.
        if (o instanceof XCallable) ProfilerNodePresenter.computePresentation(this, (XCallable)o);
      }
    });
    setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
  }

  @Override
  public TableCellRenderer getCellRenderer(final int row, final int column) {
    final Object rowElement = getRowElement(row);
    final TableCellRenderer renderer = getColumnInfo(column).getRenderer(rowElement);
    return renderer == null ? super.getCellRenderer(row, column) : renderer;
  }

  @SuppressWarnings("unchecked")
  protected final ColumnInfo<Object, ?> getColumnInfo(final int column) {
    // Converts the view index to the model index first, because the user may have dragged the
    // columns into a different order.
    return (ColumnInfo<Object, ?>) ((ProfilerTreeTableModel) getTableModel()).getColumnInfos()[convertColumnIndexToModel(column)];
  }

  protected Object getRowElement(final int row) {
    // Maps the table row to the tree's visible path at the same row; the last component of that
    // path is the node for the row.
    return getTree().getPathForRow(row).getLastPathComponent();
  }

  @Override
  public void setModel(final TreeTableModel treeTableModel) {
    super.setModel(treeTableModel);

    // Runs after super.setModel so that the widths are computed against the new model's columns.
    updateColumnSizes();
  }

  private void updateColumnSizes() {
    final JTableHeader header = getTableHeader();
    final TableCellRenderer defaultRenderer = header == null ? null : header.getDefaultRenderer();

    final ColumnInfo[] columns = ((ProfilerTreeTableModel) getTableModel()).getColumnInfos();

    for (int i = 0; i < columns.length; i++) {
      final TableColumn column = getColumnModel().getColumn(i);
      final Component headerComponent = defaultRenderer == null
                                        ? null
                                        : defaultRenderer.getTableCellRendererComponent(this, column.getHeaderValue(), false, false, 0, 0);

      final Dimension headerSize = headerComponent == null ? new Dimension(0, 0) : headerComponent.getPreferredSize();
      final int headerWidth = headerSize.width;

      final ColumnInfo columnInfo = columns[i];
      final int width = columnInfo.getWidth(this);
      // A negative width leaves the column at its default size. For example, a width of 60 and a
      // header width of 80 give max(60, 80) + 20 = 100, which becomes both the preferred and the
      // maximum width, so the column cannot grow past it.
      if (width > -1) {
        final int actualWidth = Math.max(width, headerWidth) + 20;
        column.setMaxWidth(actualWidth);
        column.setPreferredWidth(actualWidth);
      }
    }
  }
}
