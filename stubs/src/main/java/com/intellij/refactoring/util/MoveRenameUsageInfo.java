// Stand-in for the IDE platform's MoveRenameUsageInfo: a code usage found for a move or rename, with the element it refers to.
package com.intellij.refactoring.util;

import com.intellij.psi.PsiElement;
import com.intellij.usageView.UsageInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MoveRenameUsageInfo extends UsageInfo {
  private final PsiElement myReferencedElement;

  public MoveRenameUsageInfo(@NotNull PsiElement element, @Nullable PsiElement referencedElement) {
    super(element);
    myReferencedElement = referencedElement;
  }

  public @Nullable PsiElement getReferencedElement() {
    return myReferencedElement;
  }
}
