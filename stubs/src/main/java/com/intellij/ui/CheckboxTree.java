// Stand-in for the IDE platform's CheckboxTree: a tree of check box nodes; setting a node's state tells the listeners.
package com.intellij.ui;

import com.intellij.ui.treeStructure.Tree;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import java.util.ArrayList;
import java.util.List;

public class CheckboxTree extends Tree {
  private final List<CheckboxTreeListener> myListeners = new ArrayList<>();

  public CheckboxTree(CheckboxTreeCellRenderer cellRenderer, CheckedTreeNode root) {
    super(new DefaultTreeModel(root));
    setCellRenderer(cellRenderer);
  }

  public void addCheckboxTreeListener(CheckboxTreeListener listener) {
    myListeners.add(listener);
  }

  /**
   * Changes only this node; the platform's tree can also update related nodes by its check policy.
   */
  public void setNodeState(CheckedTreeNode node, boolean checked) {
    if (node.isChecked() == checked) return;
    node.setChecked(checked);
    for (CheckboxTreeListener listener : myListeners) listener.nodeStateChanged(node);
  }

  public static class CheckboxTreeCellRenderer extends javax.swing.tree.DefaultTreeCellRenderer {
    private final SimpleColoredComponent myTextRenderer = new SimpleColoredComponent();

    public CheckboxTreeCellRenderer() {
    }

    /**
     * The opaque flag is ignored here.
     */
    public CheckboxTreeCellRenderer(boolean opaque) {
    }

    public void customizeRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
                                  boolean hasFocus) {
    }

    public SimpleColoredComponent getTextRenderer() {
      return myTextRenderer;
    }
  }
}
