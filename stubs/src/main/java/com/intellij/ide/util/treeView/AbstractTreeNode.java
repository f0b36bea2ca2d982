// Stand-in for the IDE platform's AbstractTreeNode: a node of a tree view that shows a value.
package com.intellij.ide.util.treeView;

public abstract class AbstractTreeNode<T> {
}
