/*
 * Maps PHP members to public, protected or private visibility levels and orders those levels from
 * widest to narrowest by their position in an array.
 */
package com.jetbrains.php.uml;

import com.intellij.diagram.AbstractUmlVisibilityManager;
import com.intellij.diagram.VisibilityLevel;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.lang.psi.elements.PhpElementWithModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifier;

import java.util.Comparator;

public class PhpUmlVisibilityManager extends AbstractUmlVisibilityManager {

  /**
   * The array order public, protected, private drives both the index lookups below and the
   * comparator; the private level carries the extra "All" label.
   */
  private static final VisibilityLevel[] levels = new VisibilityLevel[]{
    new VisibilityLevel(PhpModifier.Access.PUBLIC.toString()),
    new VisibilityLevel(PhpModifier.Access.PROTECTED.toString()),
    new VisibilityLevel(PhpModifier.Access.PRIVATE.toString(), "All")
  };

  private static final Comparator<VisibilityLevel> COMPARATOR = new Comparator<VisibilityLevel>() {
    public int compare(VisibilityLevel o1, VisibilityLevel o2) {
      final int ind1 = ArrayUtil.indexOf(levels, o1);
      final int ind2 = ArrayUtil.indexOf(levels, o2);
      // Levels are ranked by array index, so public against private gives 0 - 2 = -2, and a first
      // argument that is not in the array yields 1.
      return ind1 == ind2 ? 0 : ind1 < 0 ? 1 : ind1 - ind2;
    }
  };

  @Override
  public VisibilityLevel[] getVisibilityLevels() {
    return levels;
  }

  @Override
  public VisibilityLevel getVisibilityLevel(Object element) {
    if (element instanceof PhpElementWithModifier) {
      PhpModifier modifier = ((PhpElementWithModifier)element).getModifier();
      // Checks run from public to private; elements without a modifier get null.
      if (modifier.isPublic()) return levels[0];
      if (modifier.isProtected()) return levels[1];
      if (modifier.isPrivate()) return levels[2];
    }
    return null;
  }
  
  public Comparator<VisibilityLevel> getComparator() {
    return COMPARATOR;
  }
}
