package com.jetbrains.php.profiler.ui;

import org.jetbrains.annotations.NotNull;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

/**
 * A profiler tree node whose children are built the first time they are asked for, so a large
 * call tree is only built as far as the user expands it.
 */
public abstract class ProfilerSimpleLazyNode<T> extends DefaultMutableTreeNode implements ProfilerTreeNode<T> {
  private boolean myChildrenLoaded;

  protected ProfilerSimpleLazyNode(T object) {
    super(object);
  }

  /** Adds the node's children to the collection. */
  protected abstract void appendChildren(@NotNull Collection<MutableTreeNode> children);

  @SuppressWarnings("unchecked")
  @Override
  public T getObject() {
    return (T)super.getUserObject();
  }

  private void ensureChildrenLoaded() {
    if (myChildrenLoaded) return;
    myChildrenLoaded = true;
    List<MutableTreeNode> children = new ArrayList<>();
    appendChildren(children);
    for (MutableTreeNode child : children) {
      super.insert(child, super.getChildCount());
    }
  }

  @Override
  public int getChildCount() {
    ensureChildrenLoaded();
    return super.getChildCount();
  }

  @Override
  public TreeNode getChildAt(int index) {
    ensureChildrenLoaded();
    return super.getChildAt(index);
  }

  @Override
  public Enumeration<TreeNode> children() {
    ensureChildrenLoaded();
    return super.children();
  }

  @Override
  public boolean isLeaf() {
    return getChildCount() == 0;
  }
}
