// Stand-in for the IDE platform's RefElement: a reference-graph node for a PSI element.
package com.intellij.codeInspection.reference;

import com.intellij.psi.PsiElement;

public interface RefElement extends RefEntity {
  PsiElement getPsiElement();

  @Deprecated
  default PsiElement getElement() {
    return getPsiElement();
  }
}
