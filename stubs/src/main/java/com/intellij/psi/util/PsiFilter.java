// Stand-in for the IDE platform's PsiFilter: picks the PSI elements of one class that pass a test, and says when two are the same.
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;

public class PsiFilter<T extends PsiElement> {
  private final Class<T> myFilter;

  public PsiFilter(Class<T> filter) {
    myFilter = filter;
  }

  public boolean accept(T element) {
    return true;
  }

  public boolean areEquivalent(T e1, T e2) {
    return e1.isEquivalentTo(e2);
  }

  public Class<T> getFilterClass() {
    return myFilter;
  }
}
