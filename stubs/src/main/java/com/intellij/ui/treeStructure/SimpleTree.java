// Stand-in for the IDE platform's SimpleTree: a tree of SimpleNodes over a plain model; shows nothing itself.
package com.intellij.ui.treeStructure;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class SimpleTree extends Tree {
  public SimpleTree() {
    super(new DefaultTreeModel(new DefaultMutableTreeNode()));
  }

  /** The model a tree builder fills. */
  public DefaultTreeModel getBuilderModel() {
    return (DefaultTreeModel)getModel();
  }

  public void setMinSizeInRows(int rows) {
  }
}
