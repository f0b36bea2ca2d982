// Stand-in for the IDE platform's PsiFilter: picks elements of a class from a PSI tree and tells when two of them
// stand for the same thing (used to compare two versions of a file).
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;

public class PsiFilter<T extends PsiElement> {
  private final Class<T> myClass;

  public PsiFilter(Class<T> filter) {
    myClass = filter;
  }

  public Class<T> getParentClass() {
    return myClass;
  }

  public boolean accept(T element) {
    return true;
  }

  public boolean areEquivalent(T e1, T e2) {
    return e1.isEquivalentTo(e2);
  }

  /** The accepted elements of the filter's class in the tree under root, root included. */
  public List<T> collect(PsiElement root) {
    List<T> result = new ArrayList<>();
    collect(root, result);
    return result;
  }

  private void collect(PsiElement element, List<T> result) {
    if (element == null) return;
    if (myClass.isInstance(element) && accept(myClass.cast(element))) result.add(myClass.cast(element));
    for (PsiElement child : element.getChildren()) collect(child, result);
  }
}
