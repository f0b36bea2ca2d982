// Stand-in for the IDE platform's CodeInsightUtilCore: finishes postponed PSI work and gives back the element (nothing is postponed here).
package com.intellij.codeInsight;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public final class CodeInsightUtilCore {
  private CodeInsightUtilCore() {
  }

  public static <T extends PsiElement> @Nullable T forcePsiPostprocessAndRestoreElement(@Nullable T element) {
    return element;
  }
}
