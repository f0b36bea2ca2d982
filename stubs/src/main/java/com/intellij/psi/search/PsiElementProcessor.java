// Stand-in for the IDE platform's PsiElementProcessor: called for each element found; false stops the search.
package com.intellij.psi.search;

import com.intellij.psi.PsiElement;

@FunctionalInterface
public interface PsiElementProcessor<T extends PsiElement> {
  boolean execute(T element);
}
