// Stand-in for the IDE platform's StructuralSearchUtil: helpers of the structural search matcher.
package com.intellij.structuralsearch;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNameIdentifierOwner;

public final class StructuralSearchUtil {
  private StructuralSearchUtil() {
  }

  /** For the name identifier of a named element, the element; else the element itself. */
  public static PsiElement getParentIfIdentifier(PsiElement element) {
    PsiElement parent = element == null ? null : element.getParent();
    if (parent instanceof PsiNameIdentifierOwner && ((PsiNameIdentifierOwner)parent).getNameIdentifier() == element) return parent;
    return element;
  }
}
