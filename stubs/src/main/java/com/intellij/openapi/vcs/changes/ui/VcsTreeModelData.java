// Stand-in for the IDE platform's VcsTreeModelData: selects nodes of a changes tree (here: check boxes are not kept, so every node counts as included).
package com.intellij.openapi.vcs.changes.ui;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public final class VcsTreeModelData {
  private final JTree myTree;

  private VcsTreeModelData(JTree tree) {
    myTree = tree;
  }

  public static VcsTreeModelData all(JTree tree) {
    return new VcsTreeModelData(tree);
  }

  public static VcsTreeModelData included(JTree tree) {
    return new VcsTreeModelData(tree);
  }

  public <U> List<U> userObjects(Class<U> clazz) {
    List<U> result = new ArrayList<>();
    if (!(myTree.getModel().getRoot() instanceof DefaultMutableTreeNode root)) return result;
    for (Enumeration<TreeNode> nodes = root.preorderEnumeration(); nodes.hasMoreElements(); ) {
      Object object = ((DefaultMutableTreeNode)nodes.nextElement()).getUserObject();
      if (clazz.isInstance(object)) result.add(clazz.cast(object));
    }
    return result;
  }
}
