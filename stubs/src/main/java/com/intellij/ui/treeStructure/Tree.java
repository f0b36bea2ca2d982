// Stand-in for the IDE platform's Tree: the platform's JTree.
package com.intellij.ui.treeStructure;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public class Tree extends JTree {
  public Tree() {
    super(new javax.swing.tree.DefaultTreeModel(null));
  }

  public Tree(TreeModel model) {
    super(model);
  }
}
