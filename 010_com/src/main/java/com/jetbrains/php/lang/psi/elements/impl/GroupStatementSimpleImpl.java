/*
 * Represents a statement group built directly from an existing AST node, unlike the lazily parsed
 * variant. It reports itself through the same visitPhpGroupStatement callback, so visitors handle
 * both kinds alike, and it takes its children from BasicPhpPsiUtil.getChildren.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.BasicPhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class GroupStatementSimpleImpl extends StatementImpl implements GroupStatement {

  public GroupStatementSimpleImpl(ASTNode node) {
    super(node);
  }

  @Override
  public PsiElement @NotNull [] getChildren() {
    PsiElement[] psiElementArray = BasicPhpPsiUtil.getChildren(this);
    return psiElementArray;
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpGroupStatement(this);
  }
}
