// Stand-in for the IDE platform's PsiNamedElement: an element that has a name.
package com.intellij.psi;

public interface PsiNamedElement extends PsiElement {
  PsiNamedElement[] EMPTY_ARRAY = new PsiNamedElement[0];

  String getName();

  PsiElement setName(String name);
}
