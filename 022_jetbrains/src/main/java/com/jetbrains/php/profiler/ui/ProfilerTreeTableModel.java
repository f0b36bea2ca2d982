/*
 * Adapts a tree of TreeNodes to a tree table whose columns are described by an array of
 * ColumnInfo. Every column query indexes that array and hands the node to the matching entry for
 * its name, class, value, editability and updates. Sorting is reported as off, the sortable and
 * tree setters do nothing, and the row value and default sort key are null.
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

  private final ColumnInfo[] myColumnInfos;

  /**
   * The array is kept as passed, and getColumnInfos returns that same instance, which the view
   * reads to pick renderers and column widths. Column indexes must lie between zero and its length
   * minus one.
   */
  public ProfilerTreeTableModel(@NotNull TreeNode root, ColumnInfo[] columnInfos) {
    super(root);
    myColumnInfos = columnInfos;
  }

  public int getColumnCount() {
    return myColumnInfos.length;
  }

  public String getColumnName(int column) {
    return myColumnInfos[column].getName();
  }

  public Object getValueAt(Object node, int column) {
    return myColumnInfos[column].valueOf(node);
  }

  @Override
  public int getChildCount(Object parent) {
    return ((TreeNode)parent).getChildCount();
  }

  @Override
  public Object getChild(Object parent, int index) {
    return ((TreeNode)parent).getChildAt(index);
  }

  public Class getColumnClass(int column) {
    return myColumnInfos[column].getColumnClass();
  }

  public boolean isCellEditable(Object node, int column) {
    return myColumnInfos[column].isCellEditable(node);
  }

  public void setValueAt(Object aValue, Object node, int column) {
    myColumnInfos[column].setValue(node, aValue);
  }

  public ColumnInfo[] getColumnInfos() {
    return myColumnInfos;
  }

  @Override
  public void setSortable(boolean aBoolean) {

  }

  @Override
  public boolean isSortable() {
    return false;
  }

  @Override
  public void setTree(JTree tree) {

  }

  @Override
  public Object getRowValue(int row) {
    return null;
  }

  @Override
  public RowSorter.SortKey getDefaultSortKey() {
    return null;
  }
}
