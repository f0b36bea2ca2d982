/*
 * In Blade files, keeps the first completion item from being deselected when the element's text
 * starts with '@', the directive prefix. Elements in files of other languages, and elements
 * without that prefix, get false.
 */
package com.jetbrains.php.blade.lang;

import com.intellij.codeInsight.completion.HtmlInTextCompletionPopupExtension;
import com.intellij.lang.LanguageUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.blade.BladeLanguage;

import org.jetbrains.annotations.NotNull;

public final class BladeHtmlInTextCompletionPopupExtension implements HtmlInTextCompletionPopupExtension {

  @Override
  public boolean isDeselectingFirstItemDisabled(@NotNull PsiElement element) {
    if (!BladeLanguage.INSTANCE.equals(LanguageUtil.getFileLanguage(element.getContainingFile().getVirtualFile()))) {
      return false;
    }

    return element.getText().startsWith("@");
  }
}
