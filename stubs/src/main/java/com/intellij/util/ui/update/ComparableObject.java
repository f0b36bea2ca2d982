// Stand-in for the IDE platform's ComparableObject: an object compared by the objects it lists.
package com.intellij.util.ui.update;

public interface ComparableObject {
  Object[] getEqualityObjects();
}
