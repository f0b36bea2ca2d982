package com.jetbrains.php.profiler.ui;

import javax.swing.tree.MutableTreeNode;

/**
 * A node of a profiler tree table: it stands for one object (a call, a callable) that the columns
 * show and sort by.
 */
public interface ProfilerTreeNode<T> extends MutableTreeNode {
  T getObject();
}
