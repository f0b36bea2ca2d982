// Stand-in for the IDE platform's PsiComment: a comment in the tree.
package com.intellij.psi;

public interface PsiComment extends PsiElement {
  com.intellij.psi.tree.IElementType getTokenType();
}
