package com.jetbrains.php.surroundWith;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.TextRange;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;

/**
 * Surrounds statements with a control statement whose template has the condition $a and a braced
 * body: the statements go into the body, and the placeholder condition is taken out so that the
 * caret stands where the condition is to be typed.
 */
abstract class PhpControlStatementSurrounder extends PhpStatementSurrounder {
  @Override
  protected ASTNode getInsertIntoNode(ASTNode statementNode) {
    Statement body = ((ControlStatement)statementNode.getPsi()).getStatement();
    assert body != null;
    return body.getNode();
  }

  @Override
  protected TextRange getSurroundSelectionRange(ASTNode statementNode) {
    PhpPsiElement condition = ((ControlStatement)statementNode.getPsi()).getCondition();
    assert condition != null;
    ASTNode conditionNode = condition.getNode();
    int offset = conditionNode.getStartOffset();
    conditionNode.getTreeParent().removeChild(conditionNode);
    return new TextRange(offset, offset);
  }
}
