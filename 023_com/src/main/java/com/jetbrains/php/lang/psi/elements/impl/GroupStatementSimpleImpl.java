/*
 * Statement group built from an existing AST node, giving the same GroupStatement behaviour as the
 * lazily parsed variant: visitPhpGroupStatement for PHP visitors, visitElement otherwise, and
 * children from PhpPsiElementImpl.getChildren.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

public class GroupStatementSimpleImpl extends StatementImpl implements GroupStatement {
  public GroupStatementSimpleImpl(ASTNode node) {
    super(node);
  }

  @NotNull
  public PsiElement[] getChildren() {
    final PsiElement[] result = PhpPsiElementImpl.getChildren(this);
    return result;
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)visitor).visitPhpGroupStatement(this);
    } else {
      // Calls visitElement directly, so StatementImpl's accept is bypassed for generic visitors.
      visitor.visitElement(this);
    }
  }
}
