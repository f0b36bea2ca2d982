/*
 * A column whose value for a row is the tree node itself, which leaves its renderer free to read
 * any data from the node.
 */
package com.jetbrains.php.profiler.ui;

import com.intellij.util.ui.ColumnInfo;

import org.jetbrains.annotations.NotNull;

public class ProfilerTreeNodeColumnInfo<T> extends ColumnInfo<ProfilerTreeNode<T>, ProfilerTreeNode<T>> {
  public ProfilerTreeNodeColumnInfo(@NotNull final String name) {
    super(name);
  }

  @Override
  public ProfilerTreeNode<T> valueOf(final ProfilerTreeNode<T> treeNode) {
    return treeNode;
  }
}
