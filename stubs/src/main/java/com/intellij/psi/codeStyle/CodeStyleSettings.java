// Stand-in for the IDE platform's CodeStyleSettings: code style of a project, per language.
package com.intellij.psi.codeStyle;

import com.intellij.lang.Language;

public class CodeStyleSettings {
  public CommonCodeStyleSettings getCommonSettings(Language language) {
    return new CommonCodeStyleSettings(this);
  }
}
