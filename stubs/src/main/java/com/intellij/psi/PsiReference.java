// Stand-in for the IDE platform's PsiReference: a link from a span of an element to what it names.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;

public interface PsiReference {
  PsiReference[] EMPTY_ARRAY = new PsiReference[0];

  PsiElement getElement();

  TextRange getRangeInElement();

  default TextRange getAbsoluteRange() {
    return getRangeInElement().shiftRight(getElement().getTextRange().getStartOffset());
  }

  PsiElement resolve();

  String getCanonicalText();

  PsiElement handleElementRename(String newElementName);

  PsiElement bindToElement(PsiElement element);

  boolean isReferenceTo(PsiElement element);

  default Object[] getVariants() {
    return new Object[0];
  }

  boolean isSoft();
}
