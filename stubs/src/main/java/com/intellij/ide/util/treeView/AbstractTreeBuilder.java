// Stand-in for the IDE platform's AbstractTreeBuilder: fills a Swing tree model from a tree structure, children sorted
// by a comparator, and finds and selects nodes.
package com.intellij.ide.util.treeView;

import com.intellij.openapi.Disposable;

import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class AbstractTreeBuilder implements Disposable {
  private final JTree myTree;
  private final DefaultTreeModel myModel;
  private final AbstractTreeStructure myStructure;
  private final Comparator<? super NodeDescriptor<?>> myComparator;

  public AbstractTreeBuilder(JTree tree, DefaultTreeModel model, AbstractTreeStructure structure,
                             Comparator<? super NodeDescriptor<?>> comparator) {
    myTree = tree;
    myModel = model;
    myStructure = structure;
    myComparator = comparator;
  }

  /** Builds the tree nodes for the whole structure. */
  public void initRootNode() {
    Object root = myStructure.getRootElement();
    myModel.setRoot(build(root));
  }

  private DefaultMutableTreeNode build(Object element) {
    DefaultMutableTreeNode node = new DefaultMutableTreeNode(element);
    Object[] children = myStructure.getChildElements(element).clone();
    if (myComparator != null) {
      Arrays.sort(children, (a, b) -> myComparator.compare(myStructure.createDescriptor(a, null), myStructure.createDescriptor(b, null)));
    }
    for (Object child : children) node.add(build(child));
    return node;
  }

  /** Visits the elements of the class, depth first, until the visitor returns true; that element, or null. */
  public <T> T accept(Class<?> nodeClass, TreeVisitor<T> visitor) {
    return accept(myStructure.getRootElement(), nodeClass, visitor);
  }

  @SuppressWarnings("unchecked")
  private <T> T accept(Object element, Class<?> nodeClass, TreeVisitor<T> visitor) {
    if (nodeClass.isInstance(element) && visitor.visit((T)element)) return (T)element;
    for (Object child : myStructure.getChildElements(element)) {
      T found = accept(child, nodeClass, visitor);
      if (found != null) return found;
    }
    return null;
  }

  /** Selects the tree node of the element. */
  public void select(Object element) {
    Object root = myModel.getRoot();
    if (!(root instanceof DefaultMutableTreeNode)) return;
    java.util.Enumeration<?> nodes = ((DefaultMutableTreeNode)root).depthFirstEnumeration();
    while (nodes.hasMoreElements()) {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)nodes.nextElement();
      if (node.getUserObject() == element) {
        myTree.setSelectionPath(new TreePath(node.getPath()));
        return;
      }
    }
  }

  @Override
  public void dispose() {
  }
}
