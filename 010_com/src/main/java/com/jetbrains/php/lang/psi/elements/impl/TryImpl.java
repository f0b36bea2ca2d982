/*
 * Represents a PHP try statement: the guarded body is the first Statement child, catch clauses are
 * the CATCH-typed children, and the finally block is the first child matching Finally.INSTANCEOF.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.BasicPhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.Finally;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TryImpl extends StatementImpl implements Try {
  public TryImpl(ASTNode node) {
    super(node);
  }

  @Nullable
  public com.jetbrains.php.lang.psi.elements.Statement getStatement() {
    return findChildByClass(Statement.class);
  }

  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpTry(this);
  }

  /**
   * Clauses come in source order, so the first written catch is element zero; the array is empty
   * when there are none.
   */
  public Catch @NotNull [] getCatchClauses() {
    return findChildrenByType(PhpElementTypes.CATCH, Catch.class);
  }

  /**
   * Null when no child passes Finally.INSTANCEOF; the cast relies on that condition.
   */
  @Nullable
  public Finally getFinallyBlock() {
    return (Finally)BasicPhpPsiUtil.getChildByCondition(this, Finally.INSTANCEOF);
  }
}
