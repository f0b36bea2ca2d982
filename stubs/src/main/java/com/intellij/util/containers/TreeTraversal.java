// Stand-in for the IDE platform's TreeTraversal: the orders in which a tree is walked.
package com.intellij.util.containers;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Function;

public enum TreeTraversal {
  PRE_ORDER_DFS, POST_ORDER_DFS, LEAVES_BFS;

  /** The nodes under (and with) the root in this order, the children of each node given by the function. */
  public <T> JBIterable<T> traversal(T root, Function<? super T, ? extends Iterable<? extends T>> children) {
    List<T> result = new ArrayList<>();
    if (root == null) return JBIterable.from(result);
    switch (this) {
      case PRE_ORDER_DFS -> preOrder(root, children, result);
      case POST_ORDER_DFS -> postOrder(root, children, result);
      case LEAVES_BFS -> {
        Deque<T> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
          T node = queue.poll();
          boolean leaf = true;
          for (T child : children.apply(node)) {
            leaf = false;
            queue.add(child);
          }
          if (leaf) result.add(node);
        }
      }
    }
    return JBIterable.from(result);
  }

  private static <T> void preOrder(T node, Function<? super T, ? extends Iterable<? extends T>> children, List<T> result) {
    result.add(node);
    for (T child : children.apply(node)) preOrder(child, children, result);
  }

  private static <T> void postOrder(T node, Function<? super T, ? extends Iterable<? extends T>> children, List<T> result) {
    for (T child : children.apply(node)) postOrder(child, children, result);
    result.add(node);
  }
}
