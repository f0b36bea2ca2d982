/*
 * Turns on HTML completion in plain text only for files whose virtual file's language, as reported
 * by LanguageUtil, is Blade.
 */
package com.jetbrains.php.blade.lang;

import com.intellij.codeInsight.completion.HtmlInTextCompletionEnabler;
import com.intellij.lang.LanguageUtil;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.blade.BladeLanguage;

import org.jetbrains.annotations.NotNull;

public final class BladeHtmlInTextCompletionEnabler implements HtmlInTextCompletionEnabler {

  @Override
  public boolean isEnabledInFile(@NotNull PsiFile file) {
    return BladeLanguage.INSTANCE.equals(LanguageUtil.getFileLanguage(file.getVirtualFile()));
  }
}
