// Stand-in for the IDE platform's TreeVisitor: visits the nodes of a tree builder's structure; true stops the walk.
package com.intellij.ide.util.treeView;

public interface TreeVisitor<T> {
  boolean visit(T node);
}
