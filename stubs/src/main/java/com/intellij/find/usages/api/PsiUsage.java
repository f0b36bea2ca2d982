// Stand-in for the IDE platform's PsiUsage: a usage at a range of a PSI file.
package com.intellij.find.usages.api;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;

public interface PsiUsage extends Usage {
  @NotNull PsiFile getFile();

  /** The range in the file. */
  @NotNull TextRange getRange();

  /** A plain text usage at the range of the element (the range given relative to its parent, as getTextRangeInParent gives it). */
  static @NotNull PsiUsage textUsage(@NotNull PsiElement element, @NotNull TextRange rangeInParent) {
    PsiElement parent = element.getParent();
    int parentStart = parent == null ? 0 : parent.getTextRange().getStartOffset();
    TextRange range = rangeInParent.shiftRight(parentStart);
    PsiFile file = element.getContainingFile();
    return new PsiUsage() {
      @Override
      public @NotNull PsiFile getFile() {
        return file;
      }

      @Override
      public @NotNull TextRange getRange() {
        return range;
      }
    };
  }
}
