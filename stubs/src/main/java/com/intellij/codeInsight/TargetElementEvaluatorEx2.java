// Stand-in for the IDE platform's TargetElementEvaluatorEx2: a language's say in which element "go to declaration" and rename act on.
package com.intellij.codeInsight;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TargetElementEvaluatorEx2 {
  /** The named element the leaf stands for; none of its own by default. */
  public @Nullable PsiElement getNamedElement(@NotNull PsiElement element) {
    return null;
  }

  public @Nullable PsiElement getElementByReference(@NotNull PsiReference reference, int flags) {
    return null;
  }

  public boolean includeSelfInGotoImplementation(@NotNull PsiElement element) {
    return true;
  }
}
