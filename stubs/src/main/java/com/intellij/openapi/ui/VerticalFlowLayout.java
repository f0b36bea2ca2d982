// Stand-in for the IDE platform's VerticalFlowLayout: lays components out top to bottom, one per row.
package com.intellij.openapi.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class VerticalFlowLayout implements LayoutManager {
  public static final int TOP = 0;
  public static final int MIDDLE = 1;
  public static final int BOTTOM = 2;

  private final int myVGap;
  private final int myHGap;
  private final boolean myFillHorizontally;

  public VerticalFlowLayout() {
    this(TOP, 5, 5, true, false);
  }

  public VerticalFlowLayout(int alignment) {
    this(alignment, 5, 5, true, false);
  }

  public VerticalFlowLayout(int alignment, int hGap, int vGap) {
    this(alignment, hGap, vGap, true, false);
  }

  public VerticalFlowLayout(int alignment, int hGap, int vGap, boolean fillHorizontally, boolean fillVertically) {
    myHGap = hGap;
    myVGap = vGap;
    myFillHorizontally = fillHorizontally;
  }

  @Override
  public void addLayoutComponent(String name, Component comp) {
  }

  @Override
  public void removeLayoutComponent(Component comp) {
  }

  @Override
  public Dimension preferredLayoutSize(Container parent) {
    Insets insets = parent.getInsets();
    int width = 0;
    int height = 0;
    for (Component c : parent.getComponents()) {
      if (!c.isVisible()) continue;
      Dimension size = c.getPreferredSize();
      width = Math.max(width, size.width);
      height += size.height + myVGap;
    }
    return new Dimension(width + 2 * myHGap + insets.left + insets.right, height + myVGap + insets.top + insets.bottom);
  }

  @Override
  public Dimension minimumLayoutSize(Container parent) {
    return preferredLayoutSize(parent);
  }

  @Override
  public void layoutContainer(Container parent) {
    Insets insets = parent.getInsets();
    int y = insets.top + myVGap;
    int available = parent.getWidth() - insets.left - insets.right - 2 * myHGap;
    for (Component c : parent.getComponents()) {
      if (!c.isVisible()) continue;
      Dimension size = c.getPreferredSize();
      c.setBounds(insets.left + myHGap, y, myFillHorizontally ? available : Math.min(size.width, available), size.height);
      y += size.height + myVGap;
    }
  }
}
