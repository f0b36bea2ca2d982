package com.jetbrains.php.lang.formatter;

import com.intellij.psi.PsiFile;
import com.jetbrains.php.config.PhpLanguageFeature;
import org.jetbrains.annotations.NotNull;

/**
 * The code style rules for a comma after the last element of a list written on one line: it is
 * wanted only where the style adds it always (not only to multi-line lists) and the project's
 * language level allows it there.
 */
public final class PhpCommaAfterLastElementPostFormatProcessor {
  private PhpCommaAfterLastElementPostFormatProcessor() {
  }

  public static boolean isTrailingCommaAllowedInOneLineParameterList(@NotNull PsiFile file, @NotNull PhpCodeStyleSettings settings) {
    return settings.COMMA_AFTER_LAST_PARAMETER && settings.COMMA_AFTER_LAST_PARAMETER_STYLE == PhpCodeStyleSettings.PhpAddTrailingCommaStyle.ALWAYS &&
           PhpLanguageFeature.TRAILING_COMMA_IN_PARAMETER_LIST.isSupported(file.getProject());
  }

  public static boolean isTrailingCommaAllowedInOneLineFunctionCall(@NotNull PsiFile file, @NotNull PhpCodeStyleSettings settings) {
    return settings.COMMA_AFTER_LAST_ARGUMENT && settings.COMMA_AFTER_LAST_ARGUMENT_STYLE == PhpCodeStyleSettings.PhpAddTrailingCommaStyle.ALWAYS &&
           PhpLanguageFeature.TRAILING_COMMA_IN_FUNCTION_CALL.isSupported(file.getProject());
  }

  public static boolean isTrailingCommaAllowedInOneLineUseList(@NotNull PsiFile file, @NotNull PhpCodeStyleSettings settings) {
    return settings.COMMA_AFTER_LAST_CLOSURE_USE_VAR &&
           settings.COMMA_AFTER_LAST_CLOSURE_USE_VAR_STYLE == PhpCodeStyleSettings.PhpAddTrailingCommaStyle.ALWAYS &&
           PhpLanguageFeature.TRAILING_COMMA_IN_CLOSURE_USE_LIST.isSupported(file.getProject());
  }
}
