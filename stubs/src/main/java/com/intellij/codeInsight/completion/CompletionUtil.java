// Stand-in for the IDE platform's CompletionUtil: maps elements of completion's file copy back to the original;
// no completion copies a file here, so every element is its own original.
package com.intellij.codeInsight.completion;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CompletionUtil {
  private CompletionUtil() {
  }

  public static <T extends PsiElement> @Nullable T getOriginalElement(@NotNull T element) {
    return element;
  }
}
