// Stand-in for the IDE platform's NonCodeUsageInfo: a use of an element's name in text (comments, strings) and its new text.
package com.intellij.refactoring.util;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.usageView.UsageInfo;
import org.jetbrains.annotations.NotNull;

public class NonCodeUsageInfo extends UsageInfo {
  public final String newText;
  private final PsiElement myReferencedElement;

  private NonCodeUsageInfo(@NotNull PsiElement element, int startOffset, int endOffset, @NotNull PsiElement referencedElement,
                           @NotNull String newText) {
    super(element, startOffset, endOffset, true);
    myReferencedElement = referencedElement;
    this.newText = newText;
  }

  /** A usage at the file's offsets from {@code startOffset} to {@code endOffset}. */
  public static @NotNull NonCodeUsageInfo create(@NotNull PsiFile file, int startOffset, int endOffset, @NotNull PsiElement referencedElement,
                                                 @NotNull String newText) {
    return new NonCodeUsageInfo(file, startOffset, endOffset, referencedElement, newText);
  }

  public @NotNull PsiElement getReferencedElement() {
    return myReferencedElement;
  }
}
