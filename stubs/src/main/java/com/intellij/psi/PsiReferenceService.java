// Stand-in for the IDE platform's PsiReferenceService: the references of an element, optionally only those at an offset or to a target.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class PsiReferenceService {
  private static final PsiReferenceService INSTANCE = new PsiReferenceService();

  public static PsiReferenceService getService() {
    return INSTANCE;
  }

  /** Which references are wanted: those covering the offset (when given). */
  public static class Hints {
    public static final Hints NO_HINTS = new Hints(null, null);

    public final @Nullable PsiElement target;
    public final @Nullable Integer offsetInElement;

    public Hints(@Nullable PsiElement target, @Nullable Integer offsetInElement) {
      this.target = target;
      this.offsetInElement = offsetInElement;
    }
  }

  public @NotNull List<PsiReference> getReferences(@NotNull PsiElement element, @NotNull Hints hints) {
    List<PsiReference> result = new ArrayList<>();
    for (PsiReference reference : element.getReferences()) {
      TextRange range = reference.getRangeInElement();
      if (hints.offsetInElement == null || range.containsOffset(hints.offsetInElement)) result.add(reference);
    }
    return result;
  }
}
