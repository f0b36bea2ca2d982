// Stand-in for the IDE platform's HtmlInTextCompletionPopupExtension: whether the first item of the popup stays selected.
package com.intellij.codeInsight.completion;

import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public interface HtmlInTextCompletionPopupExtension {
  boolean isDeselectingFirstItemDisabled(@NotNull PsiElement element);
}
