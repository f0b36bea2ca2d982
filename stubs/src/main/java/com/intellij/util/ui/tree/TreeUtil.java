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

  public static com.intellij.util.containers.JBTreeTraverser<TreeNode> treeNodeTraverser(TreeNode root) {
    return com.intellij.util.containers.JBTreeTraverser.<TreeNode>from(
      node -> java.util.Collections.list(node.children()).stream().map(TreeNode.class::cast).toList()).withRoot(root);
  }

  /** Expands the rows of the tree down to the given depth below the root. */
  public static void expand(JTree tree, int levels) {
    Object root = tree.getModel().getRoot();
    if (root instanceof TreeNode node) expand(tree, new TreePath(root), node, levels);
  }

  private static void expand(JTree tree, TreePath path, TreeNode node, int levels) {
    if (levels <= 0) return;
    tree.expandPath(path);
    for (int i = 0; i < node.getChildCount(); i++) {
      TreeNode child = node.getChildAt(i);
      expand(tree, path.pathByAddingChild(child), child, levels - 1);
    }
  }

  /** The path from the root down to the node; null where the node is not under the root. */
  public static TreePath getPath(TreeNode root, TreeNode node) {
    List<TreeNode> nodes = new ArrayList<>();
    for (TreeNode n = node; n != null; n = n.getParent()) {
      nodes.add(0, n);
      if (n == root) return new TreePath(nodes.toArray());
    }
    return null;
  }

  public static void selectPath(JTree tree, TreePath path) {
    if (path == null) return;
    tree.setSelectionPath(path);
    tree.scrollPathToVisible(path);
  }

  /** Collapses every row below the given depth (0: all). */
  public static void collapseAll(JTree tree, int keepSelectionLevel) {
    for (int row = tree.getRowCount() - 1; row >= 0; row--) {
      if (tree.getPathForRow(row).getPathCount() > keepSelectionLevel + 1) tree.collapseRow(row);
    }
  }

  /** The expanded paths at or below the given path. */
  public static List<TreePath> collectExpandedPaths(JTree tree, TreePath path) {
    List<TreePath> result = new ArrayList<>();
    java.util.Enumeration<TreePath> expanded = tree.getExpandedDescendants(path);
    while (expanded != null && expanded.hasMoreElements()) result.add(expanded.nextElement());
    return result;
  }

  public static void repaintPath(JTree tree, TreePath path) {
    java.awt.Rectangle bounds = tree.getPathBounds(path);
    if (bounds != null) tree.repaint(bounds);
  }

  /** Expands, for each visitor, the paths it walks through from the root (here at once, not in the background). */
  public static void promiseExpand(JTree tree, java.util.stream.Stream<? extends com.intellij.ui.tree.TreeVisitor> visitors) {
    Object root = tree.getModel().getRoot();
    if (root != null) visitors.forEach(visitor -> expandVisited(tree, new TreePath(root), visitor));
  }

  private static boolean expandVisited(JTree tree, TreePath path, com.intellij.ui.tree.TreeVisitor visitor) {
    com.intellij.ui.tree.TreeVisitor.Action action = visitor.visit(path);
    if (action == com.intellij.ui.tree.TreeVisitor.Action.INTERRUPT) return true;
    if (action != com.intellij.ui.tree.TreeVisitor.Action.CONTINUE) return false;
    Object node = path.getLastPathComponent();
    for (int i = 0; i < tree.getModel().getChildCount(node); i++) {
      if (expandVisited(tree, path.pathByAddingChild(tree.getModel().getChild(node, i)), visitor)) {
        tree.expandPath(path);
        return true;
      }
    }
    return false;
  }

  /** Visited by {@link #traverse}; answers false to stop. */
  public interface Traverse {
    boolean accept(Object node);
  }

  /** Visits the node and everything under it, depth first, until the visitor answers false; false when stopped. */
  public static boolean traverse(TreeNode node, Traverse traverse) {
    if (!traverse.accept(node)) return false;
    for (int i = 0; i < node.getChildCount(); i++) {
      if (!traverse(node.getChildAt(i), traverse)) return false;
    }
    return true;
  }
}
