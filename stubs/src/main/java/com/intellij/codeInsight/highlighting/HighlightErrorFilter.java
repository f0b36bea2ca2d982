// Stand-in for the IDE platform's HighlightErrorFilter: may hide a parser error from the editor.
package com.intellij.codeInsight.highlighting;

import com.intellij.psi.PsiErrorElement;

import org.jetbrains.annotations.NotNull;

public abstract class HighlightErrorFilter {
  public abstract boolean shouldHighlightErrorElement(@NotNull PsiErrorElement element);
}
