// Stand-in for the IDE platform's StructureTreeModel: a tree model over a tree structure, each node holding the updated
// descriptor of its element, children in the comparator's order; built at once, and again when invalidated.
package com.intellij.ui.tree;

import com.intellij.ide.util.treeView.AbstractTreeStructure;
import com.intellij.ide.util.treeView.NodeDescriptor;
import com.intellij.openapi.Disposable;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class StructureTreeModel<S extends AbstractTreeStructure> extends DefaultTreeModel {
  private final S myStructure;
  private final Comparator<NodeDescriptor<?>> myComparator;

  @SuppressWarnings("unchecked")
  public StructureTreeModel(S structure, Comparator<?> comparator, Disposable parent) {
    super(null);
    myStructure = structure;
    myComparator = (Comparator<NodeDescriptor<?>>)comparator;
    invalidateAsync();
  }

  private DefaultMutableTreeNode node(Object element, NodeDescriptor<?> parent) {
    NodeDescriptor<?> descriptor = myStructure.createDescriptor(element, parent);
    descriptor.update();
    DefaultMutableTreeNode node = new DefaultMutableTreeNode(descriptor);
    List<DefaultMutableTreeNode> children = new ArrayList<>();
    for (Object child : myStructure.getChildElements(element)) children.add(node(child, descriptor));
    if (myComparator != null) children.sort((a, b) -> myComparator.compare((NodeDescriptor<?>)a.getUserObject(), (NodeDescriptor<?>)b.getUserObject()));
    children.forEach(node::add);
    return node;
  }

  public void invalidateAsync() {
    setRoot(node(myStructure.getRootElement(), null));
  }

  public void invalidate(TreePath path, boolean structure) {
    invalidateAsync();
  }
}
