// Stand-in for the IDE platform's PsiChangeTracker: compares the elements a filter picks in two versions of a file.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.FileStatus;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiFilter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PsiChangeTracker {
  private PsiChangeTracker() {
  }

  /**
   * Elements only in the new version are ADDED, elements only in the old one DELETED, and elements in both whose text
   * differs MODIFIED; unchanged elements are left out.
   */
  public static <T extends PsiElement> Map<T, FileStatus> getElementsChanged(PsiElement file, PsiElement oldFile, PsiFilter<T> filter) {
    Map<T, FileStatus> result = new LinkedHashMap<>();
    List<T> current = filter.collect(file);
    List<T> old = filter.collect(oldFile);
    for (T element : current) {
      T before = find(old, element, filter);
      if (before == null) result.put(element, FileStatus.ADDED);
      else if (!before.getText().equals(element.getText())) result.put(element, FileStatus.MODIFIED);
    }
    for (T element : old) {
      if (find(current, element, filter) == null) result.put(element, FileStatus.DELETED);
    }
    return result;
  }

  private static <T extends PsiElement> T find(List<T> elements, T element, PsiFilter<T> filter) {
    for (T e : elements) {
      if (filter.areEquivalent(e, element)) return e;
    }
    return null;
  }
}
