// Stand-in for the IDE platform's DiagramElementsProvider: a "show related elements" list for a node (supers, implementations, ...).
package com.intellij.diagram;

import com.intellij.openapi.project.Project;

import java.util.Comparator;

public interface DiagramElementsProvider<T> {
  T[] getElements(T element, Project project);

  String getHeaderName(T element, Project project);

  Comparator<? super T> getComparator();
}
