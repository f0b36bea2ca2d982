/*
 * Wraps one AST node as a DQL PSI element that routes DQL visitors to visitLiteral and exposes an
 * optional integer child found among its direct children.
 */
package com.jetbrains.php.dql.psi.impl;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.dql.psi.DqlInteger;
import com.jetbrains.php.dql.psi.DqlLiteral;
import com.jetbrains.php.dql.psi.DqlVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DqlLiteralImpl extends ASTWrapperPsiElement implements DqlLiteral {
  public DqlLiteralImpl(@NotNull ASTNode node) {
    super(node);
  }

  public void accept(@NotNull DqlVisitor visitor) {
    visitor.visitLiteral(this);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // Visitors that are not DqlVisitor take the inherited generic accept, so no cast is attempted
    // on them.
    if (visitor instanceof DqlVisitor) accept((DqlVisitor)visitor);
    else super.accept(visitor);
  }

  @Override
  public @Nullable DqlInteger getInteger() {
    // Yields the first direct DqlInteger child, or null when the literal contains none; callers
    // must handle the null case.
    return findChildByClass(DqlInteger.class);
  }
}
