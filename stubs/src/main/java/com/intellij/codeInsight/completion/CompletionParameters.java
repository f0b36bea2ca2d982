// Stand-in for the IDE platform's CompletionParameters: where completion was asked for.
package com.intellij.codeInsight.completion;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public class CompletionParameters {
  private final PsiElement myPosition;
  private final int myOffset;

  public CompletionParameters(@NotNull PsiElement position, int offset) {
    myPosition = position;
    myOffset = offset;
  }

  /** The leaf at the caret. */
  public @NotNull PsiElement getPosition() {
    return myPosition;
  }

  public int getOffset() {
    return myOffset;
  }
}
