// Stand-in for the IDE platform's PsiInvalidElementAccessException: use of an element that is no longer valid.
package com.intellij.psi;

public class PsiInvalidElementAccessException extends RuntimeException {
  public PsiInvalidElementAccessException(PsiElement element) {
    this(element, "Element is not valid");
  }

  public PsiInvalidElementAccessException(PsiElement element, String message) {
    super(message);
  }
}
