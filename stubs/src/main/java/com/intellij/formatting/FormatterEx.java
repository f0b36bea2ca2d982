// Stand-in for the IDE platform's FormatterEx: formats a model; the stand-in formatter leaves text as it is.
package com.intellij.formatting;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;

public class FormatterEx {
  private static final FormatterEx INSTANCE = new FormatterEx();

  public static FormatterEx getInstance() {
    return INSTANCE;
  }

  public void format(FormattingModel model, CodeStyleSettings settings, CommonCodeStyleSettings.IndentOptions indentOptions,
                     FormatTextRanges ranges) {
  }
}
