// Stand-in for the IDE platform's JBDimension: a size in unscaled pixels (no scaling here).
package com.intellij.util.ui;

import java.awt.Dimension;

public class JBDimension extends Dimension {
  public JBDimension(int width, int height) {
    super(width, height);
  }
}
