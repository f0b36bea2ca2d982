// Stand-in for the IDE platform's TreeTable: a table whose rows are the visible nodes of a tree over a TreeTableModel; draws no tree.
package com.intellij.ui.treeStructure.treetable;

import com.intellij.ui.table.JBTable;

import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

public class TreeTable extends JBTable {
  private TreeTableTree myTree;
  private TreeTableModel myTableModel;

  public TreeTable(TreeTableModel model) {
    setModel(model);
  }

  public void setModel(TreeTableModel model) {
    myTableModel = model;
    myTree = new TreeTableTree(model);
    model.setTree(myTree);
    super.setModel(new Adapter());
  }

  public TreeTableModel getTableModel() {
    return myTableModel;
  }

  public TreeTableTree getTree() {
    return myTree;
  }

  public void setTreeCellRenderer(javax.swing.tree.TreeCellRenderer renderer) {
    myTree.setCellRenderer(renderer);
  }

  /** Rows are the tree's visible nodes; cells come from the tree table model. */
  private class Adapter extends AbstractTableModel {
    private Object node(int row) {
      TreePath path = myTree.getPathForRow(row);
      return path == null ? null : path.getLastPathComponent();
    }

    @Override
    public int getRowCount() {
      return myTree.getRowCount();
    }

    @Override
    public int getColumnCount() {
      return myTableModel.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
      return myTableModel.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
      return myTableModel.getColumnClass(column);
    }

    @Override
    public Object getValueAt(int row, int column) {
      return myTableModel.getValueAt(node(row), column);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
      return myTableModel.isCellEditable(node(row), column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
      myTableModel.setValueAt(value, node(row), column);
    }
  }
}
