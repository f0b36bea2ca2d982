// Stand-in for the IDE platform's JBColor: a color with a light and a dark theme variant.
package com.intellij.ui;

import java.awt.Color;

public class JBColor extends Color {
  public static final JBColor DARK_GRAY = new JBColor(Color.DARK_GRAY, Color.LIGHT_GRAY);
  public static final JBColor BLACK = new JBColor(Color.BLACK, Color.WHITE);
  public static final JBColor BLUE = new JBColor(Color.BLUE, Color.BLUE);
  public static final JBColor RED = new JBColor(Color.RED, Color.RED);
  public static final JBColor PINK = new JBColor(Color.PINK, Color.PINK);
  /** The background of panels. */
  public static final JBColor PanelBackground = new JBColor(Color.WHITE, Color.DARK_GRAY);

  public JBColor(Color regular, Color dark) {
    super(regular.getRGB(), true);
  }

  /** A colour worked out when asked for; here it is worked out once, at once. */
  public static JBColor lazy(java.util.function.Supplier<? extends Color> supplier) {
    Color color = supplier.get();
    return new JBColor(color, color);
  }

  /** The colour of ordinary text. */
  public static Color foreground() {
    return Color.BLACK;
  }

  public static Color background() {
    return Color.WHITE;
  }
}
