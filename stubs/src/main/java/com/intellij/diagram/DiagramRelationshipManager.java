// Stand-in for the IDE platform's DiagramRelationshipManager: the dependencies a diagram can show between two elements.
package com.intellij.diagram;

public interface DiagramRelationshipManager<T> {
  DiagramRelationshipInfo getDependencyInfo(T e1, T e2, DiagramCategory category);

  DiagramCategory[] getContentCategories();
}
