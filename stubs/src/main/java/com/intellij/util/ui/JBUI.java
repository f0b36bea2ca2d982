// Stand-in for the IDE platform's JBUI: sizes for the screen's scale (always 1 here).
package com.intellij.util.ui;

/**
 * Several factories here return plain java.awt Insets and Dimension objects, where the platform's
 * JBUI returns its own scalable JBInsets and JBDimension.
 */
public final class JBUI {
  private JBUI() {
  }

  public static <T extends javax.swing.Icon> T scale(T icon) {
    return icon;
  }

  /** Borders sized for the screen's scale. */
  public static final class Borders {
    private Borders() {
    }

    public static javax.swing.border.Border emptyTop(int offset) {
      return empty(offset, 0, 0, 0);
    }

    public static javax.swing.border.Border empty(int top, int left, int bottom, int right) {
      return javax.swing.BorderFactory.createEmptyBorder(top, left, bottom, right);
    }
  }

  public static JBInsets insets(int all) {
    return new JBInsets(all, all, all, all);
  }

  public static java.awt.Insets insetsBottom(int bottom) {
    return new java.awt.Insets(0, 0, bottom, 0);
  }

  public static java.awt.Insets insets(int top, int left, int bottom, int right) {
    return new java.awt.Insets(top, left, bottom, right);
  }

  public static java.awt.Insets emptyInsets() {
    return new java.awt.Insets(0, 0, 0, 0);
  }

  public static java.awt.Dimension emptySize() {
    return new java.awt.Dimension();
  }

  public static java.awt.Dimension size(int width, int height) {
    return new java.awt.Dimension(width, height);
  }

  public static java.awt.Insets insetsTop(int top) {
    return new java.awt.Insets(top, 0, 0, 0);
  }

  public static java.awt.Insets insetsRight(int right) {
    return new java.awt.Insets(0, 0, 0, right);
  }

  public static int scale(int size) {
    return size;
  }

  public static java.awt.Dimension size(int size) {
    return new java.awt.Dimension(size, size);
  }

  public static java.awt.Insets insetsLeft(int left) {
    return new java.awt.Insets(0, left, 0, 0);
  }
}
