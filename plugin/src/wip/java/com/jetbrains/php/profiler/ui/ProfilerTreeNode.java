package com.jetbrains.php.profiler.ui;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the profiler's call tree table; it holds one object of the profile (a call, a callee),
 * which the columns show an aspect of.
 */
public class ProfilerTreeNode<T> extends DefaultMutableTreeNode {
  public ProfilerTreeNode(T object) {
    super(object);
  }

  @SuppressWarnings("unchecked")
  public T getObject() {
    return (T)getUserObject();
  }
}
