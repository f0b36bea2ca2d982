// Stand-in for the IDE platform's JBInsets: insets sized for the screen's scale (scale 1 here).
package com.intellij.util.ui;

import java.awt.Insets;

public class JBInsets extends Insets {
  public JBInsets(int top, int left, int bottom, int right) {
    super(top, left, bottom, right);
  }

  public static JBInsets emptyInsets() {
    return new JBInsets(0, 0, 0, 0);
  }

  /** The sum of the insets, side by side. */
  public static Insets addInsets(Insets... insets) {
    Insets result = new Insets(0, 0, 0, 0);
    for (Insets i : insets) {
      result.top += i.top;
      result.left += i.left;
      result.bottom += i.bottom;
      result.right += i.right;
    }
    return result;
  }
}
