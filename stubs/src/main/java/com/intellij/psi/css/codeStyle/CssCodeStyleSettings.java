// Stand-in for the IDE platform's CssCodeStyleSettings: the CSS formatter's own options.
package com.intellij.psi.css.codeStyle;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;

/**
 * Holds only a few of the platform class's CSS options.
 */
public class CssCodeStyleSettings extends CustomCodeStyleSettings {
  public boolean HEX_COLOR_LOWER_CASE;
  public boolean HEX_COLOR_SHORT_FORMAT;
  public int BLANK_LINES_BETWEEN_BLOCKS = 1;
  public int BLANK_LINES_AROUND_NESTED_SELECTOR = 1;
  public boolean KEEP_SINGLE_LINE_BLOCKS;

  public CssCodeStyleSettings(CodeStyleSettings container) {
    super("CssCodeStyleSettings", container);
  }
}
