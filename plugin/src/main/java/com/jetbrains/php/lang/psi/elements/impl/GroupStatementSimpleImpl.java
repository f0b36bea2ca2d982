/*
 * The non-lazy counterpart of GroupStatementImpl, reusing StatementImpl and overriding its
 * PHP-visitor hook so visitors see it as a group statement.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * Group statement backed by an ordinary AST node.
 *
 * @see GroupStatementImpl
 */
public class GroupStatementSimpleImpl extends StatementImpl implements GroupStatement {

  public GroupStatementSimpleImpl(ASTNode node) {
    super(node);
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpGroupStatement(this);
  }
}
