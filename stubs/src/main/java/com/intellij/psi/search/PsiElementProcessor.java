// Stand-in for the IDE platform's PsiElementProcessor: called for each element found; false stops the search.
package com.intellij.psi.search;

import com.intellij.psi.PsiElement;

@FunctionalInterface
public interface PsiElementProcessor<T extends PsiElement> {
  boolean execute(T element);

  /** A processor that looks for one element: it remembers the element it was told it found and then stops. */
  class FindElement<T extends PsiElement> implements PsiElementProcessor<T> {
    private T myFoundElement;

    public boolean isFound() {
      return myFoundElement != null;
    }

    public T getFoundElement() {
      return myFoundElement;
    }

    public boolean setFound(T element) {
      myFoundElement = element;
      return false;
    }

    @Override
    public boolean execute(T element) {
      return true;
    }
  }
}
