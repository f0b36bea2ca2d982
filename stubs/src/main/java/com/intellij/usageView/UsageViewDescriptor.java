// Stand-in for the IDE platform's UsageViewDescriptor: the texts a usage preview shows for a refactoring.
package com.intellij.usageView;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface UsageViewDescriptor {
  PsiElement @NotNull [] getElements();

  String getProcessedElementsHeader();

  @NotNull String getCodeReferencesText(int usagesCount, int filesCount);

  default @Nullable String getCommentReferencesText(int usagesCount, int filesCount) {
    return null;
  }
}
