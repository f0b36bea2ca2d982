// Stand-in for the IDE platform's PsiErrorElement: a spot where the parser reported an error.
package com.intellij.psi;

public interface PsiErrorElement extends PsiElement {
  String getErrorDescription();
}
