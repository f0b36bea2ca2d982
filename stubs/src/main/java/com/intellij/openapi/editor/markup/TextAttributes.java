// Stand-in for the IDE platform's TextAttributes: colors and font style of a piece of text.
package com.intellij.openapi.editor.markup;

import java.awt.Color;

public class TextAttributes implements Cloneable {
  private Color myForeground;
  private Color myBackground;
  private final int myFontType;

  private EffectType myEffectType;

  public EffectType getEffectType() {
    return myEffectType;
  }

  public void setEffectType(EffectType effectType) {
    myEffectType = effectType;
  }

  public TextAttributes() {
    this(null, null, 0);
  }

  public TextAttributes(Color foreground, Color background, int fontType) {
    myForeground = foreground;
    myBackground = background;
    myFontType = fontType;
  }

  public TextAttributes(Color foreground, Color background, Color effectColor, EffectType effectType, int fontType) {
    this(foreground, background, fontType);
    myEffectColor = effectColor;
    myEffectType = effectType;
  }

  public Color getForegroundColor() {
    return myForeground;
  }

  public void setForegroundColor(Color color) {
    myForeground = color;
  }

  public void setBackgroundColor(Color color) {
    myBackground = color;
  }

  public Color getErrorStripeColor() {
    // Always null here, as no error stripe color is kept; the platform returns the one set on the
    // attributes.
    return null;
  }

  public Color getBackgroundColor() {
    return myBackground;
  }

  public int getFontType() {
    return myFontType;
  }

  private Color myEffectColor;

  public Color getEffectColor() {
    return myEffectColor;
  }

  public void setEffectColor(Color color) {
    myEffectColor = color;
  }

  @Override
  public TextAttributes clone() {
    // The effect type is not copied here, unlike the platform's clone.
    TextAttributes copy = new TextAttributes(myForeground, myBackground, myFontType);
    copy.myEffectColor = myEffectColor;
    return copy;
  }

  /** Attributes of under with what above sets laid over them; either may be null. */
  public static TextAttributes merge(TextAttributes under, TextAttributes above) {
    if (under == null) return above;
    if (above == null) return under;
    return new TextAttributes(above.myForeground != null ? above.myForeground : under.myForeground,
                              above.myBackground != null ? above.myBackground : under.myBackground,
                              above.myFontType != 0 ? above.myFontType : under.myFontType);
  }
}
