// Stand-in for the IDE platform's SimpleTextAttributes: style of a text fragment.
package com.intellij.ui;

import java.awt.Color;
import java.awt.Font;

/**
 * Keeps a font style and foreground and wave colours but no background, which the platform's class
 * also stores.
 */
public class SimpleTextAttributes {
  public static final SimpleTextAttributes REGULAR_ATTRIBUTES = new SimpleTextAttributes(Font.PLAIN, null);
  public static final SimpleTextAttributes REGULAR_BOLD_ATTRIBUTES = new SimpleTextAttributes(Font.BOLD, null);
  public static final SimpleTextAttributes GRAY_ATTRIBUTES = new SimpleTextAttributes(Font.PLAIN, Color.GRAY);
  public static final SimpleTextAttributes ERROR_ATTRIBUTES = new SimpleTextAttributes(Font.PLAIN, Color.RED);
  public static final SimpleTextAttributes LINK_ATTRIBUTES = new SimpleTextAttributes(Font.PLAIN, Color.BLUE);
  public static final SimpleTextAttributes SYNTHETIC_ATTRIBUTES = new SimpleTextAttributes(Font.PLAIN, Color.BLUE);
  public static final SimpleTextAttributes EXCLUDED_ATTRIBUTES = new SimpleTextAttributes(Font.ITALIC, Color.GRAY);

  private final int myStyle;
  private final Color myColor;
  private final Color myWaveColor;

  public SimpleTextAttributes(int style, Color color) {
    this(style, color, null);
  }

  public SimpleTextAttributes(int style, Color fgColor, Color waveColor) {
    myStyle = style;
    myColor = fgColor;
    myWaveColor = waveColor;
  }

  public int getStyle() {
    return myStyle;
  }

  public Color getFgColor() {
    return myColor;
  }

  public static final int STYLE_PLAIN = 0;
  public static final int STYLE_ITALIC = 2;
  public static final SimpleTextAttributes GRAYED_ATTRIBUTES = new SimpleTextAttributes(STYLE_PLAIN, Color.GRAY);
  public static final SimpleTextAttributes GRAY_ITALIC_ATTRIBUTES = new SimpleTextAttributes(STYLE_ITALIC, Color.GRAY);
  public static final SimpleTextAttributes REGULAR_ITALIC_ATTRIBUTES = new SimpleTextAttributes(STYLE_ITALIC, null);
  public Color getWaveColor() {
    return myWaveColor;
  }

  /** The editor text attributes with this foreground, wave colour and font style. */
  public com.intellij.openapi.editor.markup.TextAttributes toTextAttributes() {
    com.intellij.openapi.editor.markup.TextAttributes attributes = new com.intellij.openapi.editor.markup.TextAttributes(myColor, null, myStyle & (Font.BOLD | Font.ITALIC));
    attributes.setEffectColor(myWaveColor);
    return attributes;
  }

  /** No background is set here. */
  public Color getBgColor() {
    return null;
  }

  /**
   * Ignores the bg argument, which the platform's derive uses as the new background; a style of -1
   * or a null fg or wave keeps this object's value.
   */
  public SimpleTextAttributes derive(int style, Color fg, Color bg, Color wave) {
    return new SimpleTextAttributes(style == -1 ? myStyle : style, fg != null ? fg : myColor, wave != null ? wave : myWaveColor);
  }
}
