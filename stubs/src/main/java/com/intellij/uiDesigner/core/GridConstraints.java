// Stand-in for the GUI designer's GridConstraints: where a component stands in a form's grid.
package com.intellij.uiDesigner.core;

import java.awt.Dimension;

public class GridConstraints {
  public static final int ANCHOR_CENTER = 0;
  public static final int ANCHOR_NORTH = 1;
  public static final int ANCHOR_SOUTH = 2;
  public static final int ANCHOR_EAST = 4;
  public static final int ANCHOR_WEST = 8;
  public static final int ANCHOR_NORTHWEST = ANCHOR_NORTH | ANCHOR_WEST;
  public static final int ANCHOR_SOUTHWEST = ANCHOR_SOUTH | ANCHOR_WEST;
  public static final int ANCHOR_NORTHEAST = ANCHOR_NORTH | ANCHOR_EAST;
  public static final int ANCHOR_SOUTHEAST = ANCHOR_SOUTH | ANCHOR_EAST;
  public static final int FILL_NONE = 0;
  public static final int FILL_HORIZONTAL = 1;
  public static final int FILL_VERTICAL = 2;
  public static final int FILL_BOTH = 3;
  public static final int SIZEPOLICY_FIXED = 0;
  public static final int SIZEPOLICY_CAN_SHRINK = 1;
  public static final int SIZEPOLICY_CAN_GROW = 2;
  public static final int SIZEPOLICY_WANT_GROW = 4;

  final int myRow;
  int myColumn;
  final int myRowSpan;
  final int myColSpan;
  final int myAnchor;
  int myFill;
  final int myHSizePolicy;
  final int myVSizePolicy;
  final int myIndent;
  boolean myUseParentLayout;

  public GridConstraints() {
    this(0, 0, 1, 1, ANCHOR_CENTER, FILL_NONE, SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK,
         SIZEPOLICY_CAN_GROW | SIZEPOLICY_CAN_SHRINK, null, null, null);
  }

  public int getColumn() {
    return myColumn;
  }

  public void setColumn(int column) {
    myColumn = column;
  }

  public void setFill(int fill) {
    myFill = fill;
  }

  public void setUseParentLayout(boolean useParentLayout) {
    myUseParentLayout = useParentLayout;
  }

  public GridConstraints(int row, int column, int rowSpan, int colSpan, int anchor, int fill, int hSizePolicy, int vSizePolicy,
                         Dimension minimumSize, Dimension preferredSize, Dimension maximumSize) {
    this(row, column, rowSpan, colSpan, anchor, fill, hSizePolicy, vSizePolicy, minimumSize, preferredSize, maximumSize, 0, false);
  }

  public GridConstraints(int row, int column, int rowSpan, int colSpan, int anchor, int fill, int hSizePolicy, int vSizePolicy,
                         Dimension minimumSize, Dimension preferredSize, Dimension maximumSize, int indent, boolean useParentLayout) {
    myRow = row;
    myColumn = column;
    myRowSpan = rowSpan;
    myColSpan = colSpan;
    myAnchor = anchor;
    myFill = fill;
    myHSizePolicy = hSizePolicy;
    myVSizePolicy = vSizePolicy;
    myIndent = indent;
    myUseParentLayout = useParentLayout;
  }

  public GridConstraints(int row, int column, int rowSpan, int colSpan, int anchor, int fill, int hSizePolicy, int vSizePolicy,
                         Dimension minimumSize, Dimension preferredSize, Dimension maximumSize, int indent) {
    this(row, column, rowSpan, colSpan, anchor, fill, hSizePolicy, vSizePolicy, minimumSize, preferredSize, maximumSize, indent, false);
  }
}
