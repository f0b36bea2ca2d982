// Stand-in for the IDE platform's DiagramNode: a node of a diagram, standing for one model element.
package com.intellij.diagram;

import org.jetbrains.annotations.NotNull;

public interface DiagramNode<T> {
  @NotNull T getIdentifyingElement();

  @NotNull DiagramProvider<T> getProvider();

  default String getTooltip() {
    return null;
  }

  default javax.swing.Icon getIcon() {
    return null;
  }
}
