// Stand-in for the IDE platform's PsiDocCommentBase: a documentation comment that belongs to a declaration.
package com.intellij.psi;

public interface PsiDocCommentBase extends PsiComment {
  PsiElement getOwner();
}
