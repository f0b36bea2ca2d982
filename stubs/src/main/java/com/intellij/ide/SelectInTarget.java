// Stand-in for the IDE platform's SelectInTarget: a view that can show the element a "Select In" starts from.
package com.intellij.ide;

public interface SelectInTarget {
  boolean canSelect(SelectInContext context);

  void selectIn(SelectInContext context, boolean requestFocus);

  String getToolWindowId();

  String getMinorViewId();

  float getWeight();
}
