// Stand-in for the IDE platform's ComparableObjectCheck: equality and hash through getEqualityObjects.
package com.intellij.util.ui.update;

import java.util.Arrays;

public final class ComparableObjectCheck {
  private ComparableObjectCheck() {
  }

  public static boolean equals(ComparableObject me, Object him) {
    if (me == him) return true;
    if (!(him instanceof ComparableObject) || me.getClass() != him.getClass()) return false;
    return Arrays.equals(me.getEqualityObjects(), ((ComparableObject)him).getEqualityObjects());
  }

  public static int hashCode(ComparableObject me, int superCode) {
    Object[] objects = me.getEqualityObjects();
    return objects.length == 0 ? superCode : Arrays.hashCode(objects);
  }
}
