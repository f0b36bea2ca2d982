package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.psi.elements.PhpEval;

/**
 * An eval(...) expression: its type is worked out like any other expression.
 */
public class PhpEvalImpl extends PhpExpressionImpl implements PhpEval {
  public PhpEvalImpl(ASTNode node) {
    super(node);
  }
}
