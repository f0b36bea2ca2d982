// Stand-in for the IDE platform's PsiChangeTracker: which elements a filter picks were added, deleted or changed between two versions of a file.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.FileStatus;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiFilter;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PsiChangeTracker {
  private PsiChangeTracker() {
  }

  /** Elements of `after` with no equivalent in `before` are ADDED, those whose text changed MODIFIED; elements only in `before` are DELETED. */
  public static <T extends PsiElement> Map<T, FileStatus> getElementsChanged(PsiElement after, PsiElement before, PsiFilter<T> filter) {
    Map<T, FileStatus> result = new HashMap<>();
    List<T> afterElements = collect(after, filter);
    List<T> beforeElements = collect(before, filter);
    for (T a : afterElements) {
      T match = find(a, beforeElements, filter);
      if (match == null) result.put(a, FileStatus.ADDED);
      else if (!a.getText().equals(match.getText())) result.put(a, FileStatus.MODIFIED);
    }
    for (T b : beforeElements) {
      if (find(b, afterElements, filter) == null) result.put(b, FileStatus.DELETED);
    }
    return result;
  }

  private static <T extends PsiElement> T find(T element, List<T> in, PsiFilter<T> filter) {
    for (T candidate : in) {
      if (filter.areEquivalent(element, candidate)) return candidate;
    }
    return null;
  }

  private static <T extends PsiElement> List<T> collect(PsiElement root, PsiFilter<T> filter) {
    List<T> result = new ArrayList<>();
    if (root == null) return result;
    for (T element : PsiTreeUtil.findChildrenOfType(root, filter.getFilterClass())) {
      if (filter.accept(element)) result.add(element);
    }
    return result;
  }
}
