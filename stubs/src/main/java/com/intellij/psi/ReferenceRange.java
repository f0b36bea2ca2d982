// Stand-in for the IDE platform's ReferenceRange: whether a reference's range in its element covers an offset.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;

public final class ReferenceRange {
  private ReferenceRange() {
  }

  public static boolean containsOffsetInElement(@NotNull PsiReference ref, int offset) {
    TextRange range = ref.getRangeInElement();
    return range.getStartOffset() <= offset && offset <= range.getEndOffset();
  }
}
