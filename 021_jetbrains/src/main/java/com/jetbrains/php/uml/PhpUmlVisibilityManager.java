/*
 * Offers no visibility levels at all: the level list is empty, every element's level is null, and
 * the comparator ranks any two levels as equal.
 */
package com.jetbrains.php.uml;

import com.intellij.diagram.AbstractUmlVisibilityManager;
import com.intellij.diagram.VisibilityLevel;

import java.util.Comparator;

public class PhpUmlVisibilityManager extends AbstractUmlVisibilityManager {

  private static final VisibilityLevel[] levels = new VisibilityLevel[0];
  private static final Comparator<VisibilityLevel> COMPARATOR = new Comparator<VisibilityLevel>() {
    public int compare(VisibilityLevel o1, VisibilityLevel o2) {
      return 0;
    }
  };

  public VisibilityLevel[] getVisibilityLevels() {
    return levels;
  }

  public VisibilityLevel getVisibilityLevel(Object element) {
    return null;
  }

  public Comparator<VisibilityLevel> getComparator() {
    return COMPARATOR; 
  }

}
