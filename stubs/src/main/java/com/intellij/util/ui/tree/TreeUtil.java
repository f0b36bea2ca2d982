// Stand-in for the IDE platform's TreeUtil: tree helpers.
package com.intellij.util.ui.tree;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import java.util.ArrayList;
import java.util.List;

public class TreeUtil {
  public static void installActions(JTree tree) {
  }

  /** The node under root whose user object is the given object. */
  public static TreeNode findNodeWithObject(Object object, TreeModel model, Object root) {
    if (root instanceof DefaultMutableTreeNode && object.equals(((DefaultMutableTreeNode)root).getUserObject())) return (TreeNode)root;
    for (int i = 0; i < model.getChildCount(root); i++) {
      TreeNode found = findNodeWithObject(object, model, model.getChild(root, i));
      if (found != null) return found;
    }
    return null;
  }

  public static TreePath getPathFromRoot(TreeNode node) {
    List<TreeNode> path = new ArrayList<>();
    for (TreeNode n = node; n != null; n = n.getParent()) path.add(0, n);
    return new TreePath(path.toArray());
  }

  public static Object getLastUserObject(TreePath path) {
    Object last = path == null ? null : path.getLastPathComponent();
    return last instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode)last).getUserObject() : null;
  }

  public static void selectFirstNode(JTree tree) {
    if (tree.getRowCount() > 0) tree.setSelectionRow(0);
  }

  /** Told each node of a walk; false stops the walk. */
  public interface Traverse {
    boolean accept(Object node);
  }

  /** Walks the tree under node, node first; false when a visitor stopped the walk. */
  public static boolean traverse(javax.swing.tree.TreeNode node, Traverse traverse) {
    if (!traverse.accept(node)) return false;
    for (int i = 0; i < node.getChildCount(); i++) {
      if (!traverse(node.getChildAt(i), traverse)) return false;
    }
    return true;
  }
}
