// Stand-in for the IDE platform's TreeTable: a table whose rows are the visible nodes of a tree over a TreeTableModel (opening or
// closing a node changes the rows); the tree column shows each row's node as the tree's cell renderer does (no lines drawn).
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
    Adapter adapter = new Adapter();
    myTree.addTreeExpansionListener(new javax.swing.event.TreeExpansionListener() {
      @Override
      public void treeExpanded(javax.swing.event.TreeExpansionEvent event) {
        adapter.fireTableDataChanged();
      }

      @Override
      public void treeCollapsed(javax.swing.event.TreeExpansionEvent event) {
        adapter.fireTableDataChanged();
      }
    });
    super.setModel(adapter);
  }

  /** The tree column's cells are the tree's rows as its cell renderer shows them. */
  @Override
  public javax.swing.table.TableCellRenderer getCellRenderer(int row, int column) {
    if (myTableModel.getColumnClass(convertColumnIndexToModel(column)) != TreeTableModel.class) return super.getCellRenderer(row, column);
    return (table, value, selected, hasFocus, r, c) -> {
      TreePath path = myTree.getPathForRow(convertRowIndexToModel(r));
      return myTree.getCellRenderer().getTreeCellRendererComponent(myTree, path.getLastPathComponent(), selected, myTree.isExpanded(path),
                                                                   myTree.getModel().isLeaf(path.getLastPathComponent()), r, hasFocus);
    };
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
