// Stand-in for the IDE platform's JBUIScale: scales pixel sizes to the screen (scale 1 here).
package com.intellij.ui.scale;

public final class JBUIScale {
  private JBUIScale() {
  }

  public static int scale(int size) {
    return size;
  }

  public static float scale(float size) {
    return size;
  }
}
