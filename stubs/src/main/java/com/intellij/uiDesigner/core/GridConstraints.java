// Stand-in for the form designer's GridConstraints: where a component sits in a grid form.
package com.intellij.uiDesigner.core;

import java.awt.Dimension;

public class GridConstraints {
  public final int row;
  public final int column;

  public GridConstraints(int row, int column, int rowSpan, int colSpan, int anchor, int fill, int hSizePolicy, int vSizePolicy,
                         Dimension minimumSize, Dimension preferredSize, Dimension maximumSize) {
    this.row = row;
    this.column = column;
  }
}
