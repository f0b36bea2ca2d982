/*
 * Combines a Swing tree model, which supplies the node hierarchy, with a table model whose columns
 * are described by a ColumnInfo array. Every column query indexes that array by model column and
 * passes the row's node to it. Sorting is switched off: the sortable-model methods report the
 * model as unsortable and either return null or do nothing.
 */
package com.jetbrains.php.profiler.ui;

import com.intellij.ui.treeStructure.treetable.TreeTableModel;
import com.intellij.util.ui.ColumnInfo;
import com.intellij.util.ui.SortableColumnModel;

import javax.swing.JTree;
import javax.swing.RowSorter;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.jetbrains.annotations.NotNull;

public class ProfilerTreeTableModel extends DefaultTreeModel implements TreeTableModel, SortableColumnModel {
  /**
   * Model column i maps to element i of this array, and the view reads the same array to pick
   * renderers and widths.
   */
  private final ColumnInfo[] myColumnInfos;

  public ProfilerTreeTableModel(@NotNull final TreeNode root, final ColumnInfo[] columnInfos) {
    super(root);

    myColumnInfos = columnInfos;
  }

  @Override
  public int getColumnCount() {
    return myColumnInfos.length;
  }

  @Override
  public String getColumnName(final int column) {
    return myColumnInfos[column].getName();
  }

  @SuppressWarnings("unchecked")
  @Override
  public Object getValueAt(final Object node, final int column) {
    // The raw node is handed to valueOf unchecked, so every column must accept whatever node type
    // the tree holds.
    return myColumnInfos[column].valueOf(node);
  }

  @Override
  public int getChildCount(final Object parent) {
    // Every node must be a TreeNode, or this cast throws ClassCastException.
    return ((TreeNode) parent).getChildCount();
  }

  @Override
  public Object getChild(final Object parent, final int index) {
    return ((TreeNode) parent).getChildAt(index);
  }

  @SuppressWarnings("unchecked")
  @Override
  public Class getColumnClass(final int column) {
    return myColumnInfos[column].getColumnClass();
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean isCellEditable(final Object node, final int column) {
    return myColumnInfos[column].isCellEditable(node);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void setValueAt(final Object aValue, final Object node, final int column) {
    myColumnInfos[column].setValue(node, aValue);
  }

  /**
   * Returns the array itself, not a copy.
   */
  public ColumnInfo[] getColumnInfos() {
    return myColumnInfos;
  }

  @Override
  public void setSortable(final boolean aBoolean) {
  }

  @Override
  public boolean isSortable() {
    return false;
  }

  @Override
  public Object getRowValue(final int row) {
    return null;
  }

  @Override
  public RowSorter.SortKey getDefaultSortKey() {
    return null;
  }

  @Override
  public void setTree(final JTree tree) {
  }
}
