// Stand-in for the IDE platform's ImplementationTextSelectioner: picks the text range an implementation popup shows.
package com.intellij.codeInsight.hint;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public interface ImplementationTextSelectioner {
  int getTextStartOffset(@NotNull PsiElement element);

  int getTextEndOffset(@NotNull PsiElement element);
}
