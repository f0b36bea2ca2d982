// Stand-in for the IDE platform's PsiPolyVariantReferenceBase: a reference base that resolves to several elements.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;

public abstract class PsiPolyVariantReferenceBase<T extends PsiElement> extends PsiReferenceBase<T> implements PsiPolyVariantReference {
  public PsiPolyVariantReferenceBase(T element) {
    super(element);
  }

  public PsiPolyVariantReferenceBase(T element, TextRange range) {
    super(element, range);
  }

  public PsiPolyVariantReferenceBase(T element, boolean soft) {
    super(element, soft);
  }

  public PsiPolyVariantReferenceBase(T element, TextRange range, boolean soft) {
    super(element, range, soft);
  }

  /**
   * The one element of a single valid result, or null.
   */
  @Override
  public PsiElement resolve() {
    ResolveResult[] results = multiResolve(false);
    return results.length == 1 && results[0].isValidResult() ? results[0].getElement() : null;
  }

  @Override
  public boolean isReferenceTo(PsiElement element) {
    for (ResolveResult result : multiResolve(false)) {
      if (result.isValidResult() && myElement.getManager().areElementsEquivalent(result.getElement(), element)) return true;
    }
    return false;
  }
}
