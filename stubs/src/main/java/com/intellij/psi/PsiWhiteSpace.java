// Stand-in for the IDE platform's PsiWhiteSpace: a run of blanks and line breaks in the tree.
package com.intellij.psi;

public interface PsiWhiteSpace extends PsiElement {
  PsiWhiteSpace[] EMPTY_ARRAY = new PsiWhiteSpace[0];
}
