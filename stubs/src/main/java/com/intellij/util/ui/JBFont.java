// Stand-in for the IDE platform's JBFont: the UI fonts in their standard sizes.
package com.intellij.util.ui;

import java.awt.Font;

public class JBFont extends Font {
  private JBFont(Font font) {
    super(font);
  }

  public static JBFont medium() {
    return new JBFont(UIUtil.getLabelFont());
  }
}
