// Stand-in for the IDE platform's CollectHighlightsUtil: finds elements of a tree by text range.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CollectHighlightsUtil {
  private CollectHighlightsUtil() {
  }

  /** The innermost element of the file whose range holds [startOffset, endOffset), or null. */
  public static @Nullable PsiElement findCommonParent(@NotNull PsiElement root, int startOffset, int endOffset) {
    if (endOffset == startOffset) return null;
    PsiElement left = root.findElementAt(startOffset);
    if (left == null) return null;
    for (PsiElement e = left; e != null; e = e.getParent()) {
      if (e.getTextRange() != null && e.getTextRange().getStartOffset() <= startOffset && e.getTextRange().getEndOffset() >= endOffset) {
        return e;
      }
      if (e instanceof PsiFile) break;
    }
    return root;
  }
}
