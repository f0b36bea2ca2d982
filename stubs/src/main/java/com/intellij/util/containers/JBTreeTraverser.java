// Stand-in for the IDE platform's JBTreeTraverser: walks a tree whose children a function gives.
package com.intellij.util.containers;

import java.util.function.Function;

/**
 * Unlike the platform's lazy traverser, this one lists the whole walk on each traverse.
 */
public class JBTreeTraverser<T> {
  private final Function<? super T, ? extends Iterable<? extends T>> myChildren;
  private final T myRoot;

  private JBTreeTraverser(Function<? super T, ? extends Iterable<? extends T>> children, T root) {
    myChildren = children;
    myRoot = root;
  }

  public static <T> JBTreeTraverser<T> from(Function<? super T, ? extends Iterable<? extends T>> children) {
    return new JBTreeTraverser<>(children, null);
  }

  public JBTreeTraverser<T> withRoot(T root) {
    return new JBTreeTraverser<>(myChildren, root);
  }

  public JBIterable<T> traverse(TreeTraversal traversal) {
    return traversal.traversal(myRoot, myChildren);
  }

  public JBIterable<T> traverse() {
    return traverse(TreeTraversal.PRE_ORDER_DFS);
  }
}
