// Stand-in for the IDE platform's ProblemHighlightFilter: an extension that says whether problems are shown in a file.
package com.intellij.codeInsight.daemon;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public abstract class ProblemHighlightFilter {
  public abstract boolean shouldHighlight(@NotNull PsiFile psiFile);

  public boolean shouldProcessInBatch(@NotNull PsiFile psiFile) {
    return shouldHighlight(psiFile);
  }
}
