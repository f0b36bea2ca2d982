/*
 * Represents a PHP echo statement whose arguments are its PhpPsiElement children, and tells
 * whether it was written with the short echo opening tag.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.BasicPhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class PhpEchoStatementImpl extends StatementWithArgumentsImpl implements PhpEchoStatement {
  public PhpEchoStatementImpl(ASTNode node) {
    super(node);
  }

  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpEchoStatement(this);
  }

  public boolean isShorthand() {
    // Walks back over whitespace and comments before the statement, and the first other sibling
    // decides the answer: it is the short form only when that sibling is the PHP_ECHO_OPENING_TAG
    // token. A null sibling ends the loop.
    PsiElement e = getPrevSibling();
    while (e instanceof PsiWhiteSpace || e instanceof PsiComment) {
      e = e.getPrevSibling();
    }
    return BasicPhpPsiUtil.isOfType(e, PhpTokenTypes.PHP_ECHO_OPENING_TAG);
  }
}
