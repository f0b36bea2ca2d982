// Stand-in for the IDE platform's TreeTableTree: the tree half of a TreeTable.
package com.intellij.ui.treeStructure.treetable;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public class TreeTableTree extends JTree {
  public TreeTableTree(TreeModel model) {
    super(model);
  }

  /** Angled connecting lines; only a look, not drawn here. */
  public void setLineStyleAngled() {
  }
}
