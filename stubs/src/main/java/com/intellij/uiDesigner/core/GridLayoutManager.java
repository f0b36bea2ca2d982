// Stand-in for the GUI designer's GridLayoutManager: lays a form's grid out with Swing's GridBagLayout.
package com.intellij.uiDesigner.core;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class GridLayoutManager extends GridBagLayout {
  private final int myHGap;
  private final int myVGap;

  public GridLayoutManager(int rowCount, int columnCount) {
    this(rowCount, columnCount, new Insets(0, 0, 0, 0), 0, 0);
  }

  public GridLayoutManager(int rowCount, int columnCount, Insets margin, int hGap, int vGap) {
    myHGap = Math.max(hGap, 0);
    myVGap = Math.max(vGap, 0);
  }

  public GridLayoutManager(int rowCount, int columnCount, Insets margin, int hGap, int vGap, boolean sameSizeHorizontally,
                           boolean sameSizeVertically) {
    this(rowCount, columnCount, margin, hGap, vGap);
  }

  @Override
  public void addLayoutComponent(Component comp, Object constraints) {
    if (constraints instanceof GridConstraints c) {
      GridBagConstraints g = new GridBagConstraints();
      g.gridy = c.myRow;
      g.gridx = c.myColumn;
      g.gridheight = c.myRowSpan;
      g.gridwidth = c.myColSpan;
      g.anchor = c.myAnchor == GridConstraints.ANCHOR_WEST ? GridBagConstraints.WEST : GridBagConstraints.CENTER;
      boolean h = (c.myFill & GridConstraints.FILL_HORIZONTAL) != 0;
      boolean v = (c.myFill & GridConstraints.FILL_VERTICAL) != 0;
      g.fill = h && v ? GridBagConstraints.BOTH : h ? GridBagConstraints.HORIZONTAL : v ? GridBagConstraints.VERTICAL : GridBagConstraints.NONE;
      g.weightx = (c.myHSizePolicy & GridConstraints.SIZEPOLICY_WANT_GROW) != 0 ? 1 : 0;
      g.weighty = (c.myVSizePolicy & GridConstraints.SIZEPOLICY_WANT_GROW) != 0 ? 1 : 0;
      g.insets = new Insets(0, c.myIndent * 10, myVGap, myHGap);
      constraints = g;
    }
    super.addLayoutComponent(comp, constraints);
  }
}
