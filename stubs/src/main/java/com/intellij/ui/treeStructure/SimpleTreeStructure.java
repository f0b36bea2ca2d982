// Stand-in for the IDE platform's SimpleTreeStructure: a tree structure whose elements are SimpleNodes.
package com.intellij.ui.treeStructure;

import com.intellij.ide.util.treeView.AbstractTreeStructure;
import com.intellij.ide.util.treeView.NodeDescriptor;

public abstract class SimpleTreeStructure extends AbstractTreeStructure {
  @Override
  public Object[] getChildElements(Object element) {
    return ((SimpleNode)element).getChildren();
  }

  @Override
  public Object getParentElement(Object element) {
    return ((SimpleNode)element).getParentDescriptor();
  }

  @Override
  public NodeDescriptor<?> createDescriptor(Object element, NodeDescriptor<?> parentDescriptor) {
    return (NodeDescriptor<?>)element;
  }

  @Override
  public void commit() {
  }

  @Override
  public boolean hasSomethingToCommit() {
    return false;
  }
}
