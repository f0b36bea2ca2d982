// Stand-in for the IDE platform's VerticalFlowLayout: lays components out top to bottom, each as wide as the container.
package com.intellij.openapi.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

public class VerticalFlowLayout extends FlowLayout {
  public static final int TOP = 0;
  public static final int MIDDLE = 1;
  public static final int BOTTOM = 2;

  private final int myVerticalAlignment;
  private final int myHGap;
  private final int myVGap;

  public VerticalFlowLayout() {
    this(TOP, 5, 5);
  }

  public VerticalFlowLayout(int alignment) {
    this(alignment, 5, 5);
  }

  public VerticalFlowLayout(int hGap, int vGap) {
    this(TOP, hGap, vGap);
  }

  public VerticalFlowLayout(int alignment, int hGap, int vGap) {
    myVerticalAlignment = alignment;
    myHGap = hGap;
    myVGap = vGap;
  }

  /**
   * Both fill flags are ignored: components always span the full width, unlike the platform when
   * fillHorizontally is false.
   */
  public VerticalFlowLayout(int alignment, int hGap, int vGap, boolean fillHorizontally, boolean fillVertically) {
    this(alignment, hGap, vGap);
  }

  @Override
  public Dimension preferredLayoutSize(Container target) {
    Dimension size = new Dimension(0, 0);
    for (Component c : target.getComponents()) {
      if (!c.isVisible()) continue;
      Dimension d = c.getPreferredSize();
      size.width = Math.max(size.width, d.width);
      size.height += d.height + myVGap;
    }
    Insets insets = target.getInsets();
    size.width += insets.left + insets.right + 2 * myHGap;
    size.height += insets.top + insets.bottom + myVGap;
    return size;
  }

  @Override
  public void layoutContainer(Container target) {
    Insets insets = target.getInsets();
    int width = target.getWidth() - insets.left - insets.right - 2 * myHGap;
    // Rows always start at the top, so MIDDLE and BOTTOM lay out as TOP here, unlike the platform.
    int y = insets.top + myVGap;
    for (Component c : target.getComponents()) {
      if (!c.isVisible()) continue;
      int height = c.getPreferredSize().height;
      c.setBounds(insets.left + myHGap, y, width, height);
      y += height + myVGap;
    }
  }
}
