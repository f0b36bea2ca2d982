// Stand-in for the IDE platform's IdeBorderFactory: borders of settings panels, made with Swing's titled borders.
package com.intellij.ui;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import java.awt.Color;
import java.awt.Font;

public final class IdeBorderFactory {
  private IdeBorderFactory() {
  }

  /**
   * This is Swing's boxed titled border; the platform returns its own border, drawn as a title
   * with a separator line.
   */
  public static TitledBorder createTitledBorder(String title) {
    return BorderFactory.createTitledBorder(title);
  }

  public static final class PlainSmallWithIndentWithoutInsets {
    private PlainSmallWithIndentWithoutInsets() {
    }

    public static TitledBorder createTitledBorder(Border border, String title, int justification, int position, Font font, Color color) {
      return BorderFactory.createTitledBorder(border, title, justification, position, font, color);
    }
  }

  public static final class PlainSmallWithIndent {
    private PlainSmallWithIndent() {
    }

    public static TitledBorder createTitledBorder(Border border, String title, int justification, int position, Font font, Color color) {
      return BorderFactory.createTitledBorder(border, title, justification, position, font, color);
    }
  }

  public static final class PlainSmallWithoutIndent {
    private PlainSmallWithoutIndent() {
    }

    public static TitledBorder createTitledBorder(Border border, String title, int justification, int position, Font font, Color color) {
      return BorderFactory.createTitledBorder(border, title, justification, position, font, color);
    }
  }

  /**
   * hasIndent is ignored here.
   */
  public static TitledBorder createTitledBorder(String title, boolean hasIndent) {
    return createTitledBorder(title);
  }

  public static javax.swing.border.Border createEmptyBorder(int top, int left, int bottom, int right) {
    return javax.swing.BorderFactory.createEmptyBorder(top, left, bottom, right);
  }

  public static javax.swing.border.Border createEmptyBorder(java.awt.Insets insets) {
    return javax.swing.BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right);
  }

  /** A thin line border (corners are not rounded here). */
  public static javax.swing.border.Border createRoundedBorder() {
    return javax.swing.BorderFactory.createLineBorder(java.awt.Color.GRAY);
  }
}
