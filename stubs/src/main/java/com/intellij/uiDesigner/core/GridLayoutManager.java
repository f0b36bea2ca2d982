// Stand-in for the form designer's GridLayoutManager: lays a form's components out in a grid (here
// one row under the other, each as wide as the form).
package com.intellij.uiDesigner.core;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

public class GridLayoutManager implements LayoutManager2 {
  public GridLayoutManager(int rowCount, int columnCount, Insets margin, int hGap, int vGap,
                           boolean sameSizeHorizontally, boolean sameSizeVertically) {
  }

  @Override
  public void addLayoutComponent(Component comp, Object constraints) {
  }

  @Override
  public void addLayoutComponent(String name, Component comp) {
  }

  @Override
  public void removeLayoutComponent(Component comp) {
  }

  @Override
  public Dimension preferredLayoutSize(Container parent) {
    int width = 0;
    int height = 0;
    for (Component c : parent.getComponents()) {
      width = Math.max(width, c.getPreferredSize().width);
      height += c.getPreferredSize().height;
    }
    return new Dimension(width, height);
  }

  @Override
  public Dimension minimumLayoutSize(Container parent) {
    return preferredLayoutSize(parent);
  }

  @Override
  public Dimension maximumLayoutSize(Container target) {
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  @Override
  public float getLayoutAlignmentX(Container target) {
    return 0;
  }

  @Override
  public float getLayoutAlignmentY(Container target) {
    return 0;
  }

  @Override
  public void invalidateLayout(Container target) {
  }

  @Override
  public void layoutContainer(Container parent) {
    int y = 0;
    for (Component c : parent.getComponents()) {
      int h = c.getPreferredSize().height;
      c.setBounds(0, y, parent.getWidth(), h);
      y += h;
    }
  }
}
