package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;

public class ControlStatementImpl extends StatementWithArgumentImpl implements ControlStatement {
  public ControlStatementImpl(ASTNode node) {
    super(node);
  }

  /**
   * Takes the first PSI child as the condition. Subclasses whose condition is not first override
   * this.
   */
  public PhpPsiElement getCondition() {
    return getFirstPsiChild();
  }

  /**
   * Returns the first Statement child, or null.
   */
  public Statement getStatement() {
    return findChildByClass(Statement.class);
  }

  /**
   * Returns the first Statement child after the condition, or null; a statement that stands before
   * the condition does not count.
   */
  protected Statement getStatementAfterCondition() {
    PhpPsiElement condition = getCondition();
    for (PsiElement e = condition != null ? condition.getNextSibling() : getFirstChild(); e != null; e = e.getNextSibling()) {
      if (e instanceof Statement) return (Statement)e;
    }
    return null;
  }
}
