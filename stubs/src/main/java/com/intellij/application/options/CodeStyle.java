// Stand-in for the IDE platform's CodeStyle: the code style settings that apply to a file.
package com.intellij.application.options;

import com.intellij.lang.Language;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;

import org.jetbrains.annotations.NotNull;

public final class CodeStyle {
  private CodeStyle() {
  }

  public static @NotNull CommonCodeStyleSettings getLanguageSettings(@NotNull PsiFile file, @NotNull Language language) {
    return CodeStyleSettingsManager.getSettings(file.getProject()).getCommonSettings(language);
  }
}
