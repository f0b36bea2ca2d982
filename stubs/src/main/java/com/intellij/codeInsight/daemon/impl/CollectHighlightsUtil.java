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

  /** The elements of the file that lie inside [startOffset, endOffset), parents before children. */
  public static @NotNull java.util.List<PsiElement> getElementsInRange(@NotNull PsiElement root, int startOffset, int endOffset) {
    java.util.List<PsiElement> result = new java.util.ArrayList<>();
    collect(root, startOffset, endOffset, result);
    return result;
  }

  private static void collect(PsiElement element, int startOffset, int endOffset, java.util.List<PsiElement> result) {
    com.intellij.openapi.util.TextRange range = element.getTextRange();
    if (range == null || range.getEndOffset() <= startOffset || range.getStartOffset() >= endOffset) return;
    if (range.getStartOffset() >= startOffset && range.getEndOffset() <= endOffset) result.add(element);
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      collect(child, startOffset, endOffset, result);
    }
  }
}
