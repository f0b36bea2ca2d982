// Stand-in for the IDE platform's DiagramNodeContentManager: which member categories a diagram shows.
package com.intellij.diagram;

import com.intellij.diagram.presentation.DiagramState;

public interface DiagramNodeContentManager {
  DiagramCategory[] getContentCategories();

  boolean isInCategory(Object element, DiagramCategory category, DiagramState presentation);
}
