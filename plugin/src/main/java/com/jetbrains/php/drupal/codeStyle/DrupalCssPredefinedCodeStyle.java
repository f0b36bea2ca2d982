/*
 * Offers a Drupal-named predefined style for CSS that, when applied, writes fixed values into the
 * given settings: two-column indent, continuation indent and tab size, an 80-column right margin,
 * lowercase short hex colours, no blank lines between blocks or around nested selectors, and
 * single-line blocks kept as they are.
 */
package com.jetbrains.php.drupal.codeStyle;

import com.intellij.lang.css.CSSLanguage;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.PredefinedCodeStyle;
import com.intellij.psi.css.CssFileType;
import com.intellij.psi.css.codeStyle.CssCodeStyleSettings;
import com.jetbrains.php.drupal.DrupalBundle;

final class DrupalCssPredefinedCodeStyle extends PredefinedCodeStyle {
  public DrupalCssPredefinedCodeStyle() {
    super(DrupalBundle.message("list.item.drupal.css.style"), CSSLanguage.INSTANCE);
  }

  /**
   * Only the fields assigned here change; every other CSS option keeps whatever value the settings
   * object already holds.
   */
  @Override
  public void apply(CodeStyleSettings settings) {
    CommonCodeStyleSettings.IndentOptions indentOptions = settings.getIndentOptions(CssFileType.INSTANCE);
    indentOptions.INDENT_SIZE = 2;
    indentOptions.CONTINUATION_INDENT_SIZE = 2;
    indentOptions.TAB_SIZE = 2;

    final CssCodeStyleSettings cssSettings = settings.getCustomSettings(CssCodeStyleSettings.class);
    final CommonCodeStyleSettings cssCommonCodeStyleSettings = settings.getCommonSettings(CSSLanguage.INSTANCE);

    cssCommonCodeStyleSettings.RIGHT_MARGIN = 80;
    // With both flags on, a colour such as "#FFFFFF" is formatted as "#fff".
    cssSettings.HEX_COLOR_LOWER_CASE = true;
    cssSettings.HEX_COLOR_SHORT_FORMAT = true;

    cssSettings.BLANK_LINES_BETWEEN_BLOCKS = 0;
    cssSettings.BLANK_LINES_AROUND_NESTED_SELECTOR = 0;
    cssSettings.KEEP_SINGLE_LINE_BLOCKS = true;
  }
}
