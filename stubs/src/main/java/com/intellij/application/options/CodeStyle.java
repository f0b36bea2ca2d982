// Stand-in for the IDE platform's CodeStyle: the code style settings that apply to a file.
package com.intellij.application.options;

import com.intellij.lang.Language;
import com.intellij.psi.PsiFile;
import com.intellij.openapi.project.Project;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CodeStyleSettingsManager;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;

import org.jetbrains.annotations.NotNull;

public final class CodeStyle {
  private CodeStyle() {
  }

  public static @NotNull CommonCodeStyleSettings getLanguageSettings(@NotNull PsiFile file, @NotNull Language language) {
    return CodeStyleSettingsManager.getSettings(file.getProject()).getCommonSettings(language);
  }

  public static @NotNull CodeStyleSettings getSettings(@NotNull Project project) {
    return CodeStyleSettingsManager.getSettings(project);
  }

  /**
   * Always gives the project's settings, while the platform's CodeStyle can give a file settings
   * of its own.
   */
  public static @NotNull CodeStyleSettings getSettings(@NotNull PsiFile file) {
    return getSettings(file.getProject());
  }

  public static <T extends CustomCodeStyleSettings> @NotNull T getCustomSettings(@NotNull PsiFile file, @NotNull Class<T> customSettingsClass) {
    return getSettings(file.getProject()).getCustomSettings(customSettingsClass);
  }

  public static int getIndentSize(@NotNull PsiFile file) {
    return getSettings(file.getProject()).getIndentSize(file.getFileType());
  }
}
