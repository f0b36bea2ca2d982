package com.jetbrains.php.profiler.ui;

import javax.swing.tree.TreeNode;

/**
 * A row of a profiler tree table: the model object it shows (a callable or call).
 */
public interface ProfilerTreeNode<T> extends TreeNode {
  T getObject();
}
