// Stand-in for the IDE platform's RefactoringUIUtil: describes an element in refactoring messages.
package com.intellij.refactoring.util;

import com.intellij.psi.PsiElement;
import com.intellij.usageView.UsageViewUtil;
import org.jetbrains.annotations.NotNull;

public final class RefactoringUIUtil {
  private RefactoringUIUtil() {
  }

  /** E.g. "method foo"; {@code includeParent} is taken as given and adds nothing here. */
  public static @NotNull String getDescription(@NotNull PsiElement element, boolean includeParent) {
    return UsageViewUtil.getType(element) + " " + UsageViewUtil.getDescriptiveName(element);
  }
}
