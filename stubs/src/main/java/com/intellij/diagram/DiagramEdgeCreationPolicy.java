// Stand-in for the IDE platform's DiagramEdgeCreationPolicy: which nodes a user may draw a new edge from and to.
package com.intellij.diagram;

import org.jetbrains.annotations.NotNull;

public interface DiagramEdgeCreationPolicy<T> {
  boolean acceptSource(@NotNull DiagramNode<T> source);

  boolean acceptTarget(@NotNull DiagramNode<T> target);
}
