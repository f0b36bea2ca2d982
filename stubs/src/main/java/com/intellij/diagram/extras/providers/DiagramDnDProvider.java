// Stand-in for the IDE platform's DiagramDnDProvider: turns things dropped on a diagram into model elements.
package com.intellij.diagram.extras.providers;

import com.intellij.openapi.project.Project;

public interface DiagramDnDProvider<T> {
  boolean isAcceptedForDnD(Object source, Project project);

  T[] wrapToModelObject(Object source, Project project);
}
