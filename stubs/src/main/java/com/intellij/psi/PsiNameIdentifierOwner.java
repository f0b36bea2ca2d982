// Stand-in for the IDE platform's PsiNameIdentifierOwner: a named element whose name stands in a child.
package com.intellij.psi;

public interface PsiNameIdentifierOwner extends PsiNamedElement {
  PsiElement getNameIdentifier();

  default PsiElement getIdentifyingElement() {
    return getNameIdentifier();
  }
}
