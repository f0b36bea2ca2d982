package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.elements.PhpShellCommandExpression;

/**
 * A shell command in backticks: its type is worked out like any other expression.
 */
public class PhpShellCommandExpressionImpl extends PhpExpressionImpl implements PhpShellCommandExpression {
  public PhpShellCommandExpressionImpl(ASTNode node) {
    super(node);
  }
}
