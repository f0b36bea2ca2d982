// Stand-in for the IDE platform's AbstractUmlVisibilityManager: the visibility levels a diagram can filter members by.
package com.intellij.diagram;

import java.util.Comparator;

public abstract class AbstractUmlVisibilityManager {
  private VisibilityLevel myCurrentLevel;

  public abstract VisibilityLevel[] getVisibilityLevels();

  public abstract VisibilityLevel getVisibilityLevel(Object element);

  public abstract Comparator<VisibilityLevel> getComparator();

  public VisibilityLevel getCurrentVisibilityLevel() {
    return myCurrentLevel;
  }

  public void setCurrentVisibilityLevel(VisibilityLevel level) {
    myCurrentLevel = level;
  }
}
