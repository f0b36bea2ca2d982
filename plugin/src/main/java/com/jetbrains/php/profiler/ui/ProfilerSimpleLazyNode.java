package com.jetbrains.php.profiler.ui;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
 * A profiler tree node that builds its children the first time they are asked for, so a deep call
 * graph is only walked as far as the user opens it.
 */
public abstract class ProfilerSimpleLazyNode<T> extends DefaultMutableTreeNode implements ProfilerTreeNode<T> {
  private final T myObject;
  private boolean myChildrenBuilt;

  protected ProfilerSimpleLazyNode(T object) {
    super(object);
    myObject = object;
  }

  @Override
  public T getObject() {
    return myObject;
  }

  protected abstract void appendChildren(Collection<MutableTreeNode> children);

  private void ensureChildren() {
    if (myChildrenBuilt) return;
    myChildrenBuilt = true;
    Collection<MutableTreeNode> children = new ArrayList<>();
    appendChildren(children);
    for (MutableTreeNode child : children) {
      add(child);
    }
  }

  @Override
  public int getChildCount() {
    ensureChildren();
    return super.getChildCount();
  }

  @Override
  public javax.swing.tree.TreeNode getChildAt(int index) {
    ensureChildren();
    return super.getChildAt(index);
  }

  @Override
  public boolean isLeaf() {
    return getChildCount() == 0;
  }
}
