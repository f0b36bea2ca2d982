// Stand-in for the IDE platform's PsiEquivalenceUtil: whether two PSI trees say the same thing.
package com.intellij.codeInsight;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BiPredicate;

/**
 * Compares two trees recursively: both elements must share a class and have equal counts of
 * children once white space, comments (unless significant) and children isSignificant rejects are
 * dropped. Pairs that are both childless compare by text or by the leaf test.
 */
public final class PsiEquivalenceUtil {
  public static boolean areElementsEquivalent(@NotNull PsiElement first, @NotNull PsiElement second) {
    return areElementsEquivalent(first, second, null, false);
  }

  public static boolean areElementsEquivalent(@NotNull PsiElement first, @NotNull PsiElement second,
                                              @Nullable Condition<PsiElement> isSignificant, boolean commentsSignificant) {
    return areElementsEquivalent(first, second, null, null, isSignificant, commentsSignificant);
  }

  /** Resolved targets are not compared here: there is no resolve engine, so trees are compared by shape and leaf text. */
  public static boolean areElementsEquivalent(@NotNull PsiElement first, @NotNull PsiElement second,
                                              @Nullable Comparator<? super PsiElement> resolvedComparator,
                                              @Nullable Comparator<? super PsiElement> leafComparator,
                                              @Nullable Condition<PsiElement> isSignificant, boolean commentsSignificant) {
    return areEquivalent(first, second, null,
                         leafComparator == null ? null : (a, b) -> leafComparator.compare(a, b) == 0,
                         isSignificant, commentsSignificant);
  }

  public static boolean areEquivalent(@NotNull PsiElement first, @NotNull PsiElement second,
                                      @Nullable BiPredicate<? super PsiElement, ? super PsiElement> resolvedEquivalence,
                                      @Nullable BiPredicate<? super PsiElement, ? super PsiElement> leafEquivalence,
                                      @Nullable Condition<PsiElement> isSignificant, boolean commentsSignificant) {
    if (first.getClass() != second.getClass()) return false;
    List<PsiElement> firstChildren = significantChildren(first, isSignificant, commentsSignificant);
    List<PsiElement> secondChildren = significantChildren(second, isSignificant, commentsSignificant);
    if (firstChildren.isEmpty() && secondChildren.isEmpty()) {
      return leafEquivalence != null ? leafEquivalence.test(first, second) : first.getText().equals(second.getText());
    }
    if (firstChildren.size() != secondChildren.size()) return false;
    for (int i = 0; i < firstChildren.size(); i++) {
      if (!areEquivalent(firstChildren.get(i), secondChildren.get(i), resolvedEquivalence, leafEquivalence, isSignificant, commentsSignificant)) {
        return false;
      }
    }
    return true;
  }

  private static List<PsiElement> significantChildren(PsiElement element, Condition<PsiElement> isSignificant, boolean commentsSignificant) {
    List<PsiElement> result = new ArrayList<>();
    for (PsiElement child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof PsiWhiteSpace || (!commentsSignificant && child instanceof PsiComment)) continue;
      if (isSignificant != null && !isSignificant.value(child)) continue;
      result.add(child);
    }
    return result;
  }
}
