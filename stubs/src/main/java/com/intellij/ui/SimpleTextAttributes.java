// Stand-in for the IDE platform's SimpleTextAttributes: style of a text fragment.
package com.intellij.ui;

import java.awt.Color;
import java.awt.Font;

public class SimpleTextAttributes {
  public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes(Font.PLAIN, null);
  public static final SimpleTextAttributes REGULAR_BOLD_ATTRIBUTES = new SimpleTextAttributes(Font.BOLD, null);
  public static final SimpleTextAttributes GRAY_ATTRIBUTES = new SimpleTextAttributes(Font.PLAIN, Color.GRAY);
  public static final SimpleTextAttributes ERROR_ATTRIBUTES = new SimpleTextAttributes(Font.PLAIN, Color.RED);

  private final int myStyle;
  private final Color myColor;

  public SimpleTextAttributes(int style, Color color) {
    myStyle = style;
    myColor = color;
  }

  public int getStyle() {
    return myStyle;
  }

  public Color getFgColor() {
    return myColor;
  }
}
