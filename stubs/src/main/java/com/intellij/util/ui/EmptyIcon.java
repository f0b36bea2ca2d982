// Stand-in for the IDE platform's EmptyIcon: a blank icon of a given size.
package com.intellij.util.ui;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;

public class EmptyIcon implements Icon {
  private final int mySize;
  private final int myHeight;

  private EmptyIcon(int size) {
    this(size, size);
  }

  public EmptyIcon(int width, int height) {
    mySize = width;
    myHeight = height;
  }

  /**
   * The size is returned as passed, unscaled, unlike the platform's EmptyIcon, which scales it to
   * the UI scale.
   */
  public static EmptyIcon create(int size) {
    return new EmptyIcon(size);
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
  }

  @Override
  public int getIconWidth() {
    return mySize;
  }

  @Override
  public int getIconHeight() {
    return myHeight;
  }
}
