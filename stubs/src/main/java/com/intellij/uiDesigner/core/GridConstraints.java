// Stand-in for the GUI designer runtime's GridConstraints: where a component sits in a form's grid.
package com.intellij.uiDesigner.core;

import java.awt.Dimension;

public class GridConstraints {
  public GridConstraints(int row, int column, int rowSpan, int colSpan, int anchor, int fill, int hSizePolicy, int vSizePolicy,
                         Dimension minimumSize, Dimension preferredSize, Dimension maximumSize) {
  }
}
