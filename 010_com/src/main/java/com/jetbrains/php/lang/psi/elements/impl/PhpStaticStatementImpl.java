/*
 * Represents a PHP static statement, sends visitors to visitPhpStaticStatement, and exposes its
 * declarations as its child assignment expressions.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.BasicPhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpStaticStatement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpStaticStatementImpl extends StatementImpl implements PhpStaticStatement {
  public PhpStaticStatementImpl(ASTNode node) {
    super(node);
  }

  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpStaticStatement(this);
  }

  @NotNull
  public List<AssignmentExpression> getDeclarations() {
    // Returns the direct children accepted by AssignmentExpression.INSTANCEOF; the annotation
    // promises a list, empty when none match.
    return BasicPhpPsiUtil.getChildren(this, AssignmentExpression.INSTANCEOF);
  }
}
