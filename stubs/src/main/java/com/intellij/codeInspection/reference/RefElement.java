// Stand-in for the IDE platform's RefElement: a reference-graph node for a PSI element.
package com.intellij.codeInspection.reference;

import com.intellij.psi.PsiElement;

public interface RefElement extends RefEntity {
  PsiElement getPsiElement();

  default boolean isReachable() {
    return false;
  }

  /** The graph nodes this element refers to. */
  default java.util.Collection<RefElement> getOutReferences() {
    return java.util.List.of();
  }

  @Deprecated
  default PsiElement getElement() {
    return getPsiElement();
  }
}
