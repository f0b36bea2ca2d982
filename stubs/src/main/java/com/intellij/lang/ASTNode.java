// Stand-in for the IDE platform's ASTNode: a node of the syntax tree under a PSI element.
package com.intellij.lang;

import com.intellij.psi.PsiElement;

public interface ASTNode {
  PsiElement getPsi();

  String getText();

  default ASTNode findChildByType(com.intellij.psi.tree.IElementType type) {
    return null;
  }

  default com.intellij.openapi.util.TextRange getTextRange() {
    return null;
  }
}
