// Stand-in for the IDE platform's DiagramEdge: a relationship drawn between two diagram nodes.
package com.intellij.diagram;

import org.jetbrains.annotations.NotNull;

public interface DiagramEdge<T> {
  @NotNull DiagramNode<T> getSource();

  @NotNull DiagramNode<T> getTarget();

  @NotNull DiagramRelationshipInfo getRelationship();
}
