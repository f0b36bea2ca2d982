// Stand-in for the IDE platform's PsiElementResolveResult: a resolve result holding one element.
package com.intellij.psi;

import java.util.Collection;

public class PsiElementResolveResult implements ResolveResult {
  private final PsiElement myElement;
  private final boolean myValidResult;

  public PsiElementResolveResult(PsiElement element) {
    this(element, true);
  }

  public PsiElementResolveResult(PsiElement element, boolean validResult) {
    myElement = element;
    myValidResult = validResult;
  }

  @Override
  public PsiElement getElement() {
    return myElement;
  }

  @Override
  public boolean isValidResult() {
    return myValidResult;
  }

  public static ResolveResult[] createResults(Collection<? extends PsiElement> elements) {
    return elements.stream().map(PsiElementResolveResult::new).toArray(ResolveResult[]::new);
  }

  // An array, not varargs, so that Kotlin callers may pass an array as it is; one element has its own overload.
  public static ResolveResult[] createResults(PsiElement[] elements) {
    return createResults(java.util.Arrays.asList(elements));
  }

  public static ResolveResult[] createResults(PsiElement element) {
    return createResults(new PsiElement[]{element});
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PsiElementResolveResult r && r.myValidResult == myValidResult
           && java.util.Objects.equals(r.myElement, myElement);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hashCode(myElement) * 2 + (myValidResult ? 1 : 0);
  }
}
