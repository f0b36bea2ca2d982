/*
 * Wraps statements in a for loop. The template is `for($a=0;$a<1;$a++){}`, and the selected
 * statements go into the loop body. Once the loop is in place, the three placeholder header
 * expressions are deleted. This leaves an empty header with the caret where the initializer was,
 * ready for typing.
 */
package com.jetbrains.php.surroundWith;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.For;

public class PhpForSurrounder extends PhpStatementSurrounder {
  protected String getStatementTemplate(final Project project, PsiElement context) {
    return "for($a=0;$a<1;$a++){}";
  }

  /**
   * The loop body node; the base class adds the moved statements before its last child.
   */
  protected ASTNode getInsertIntoNode(ASTNode statementNode) {
    For forStatement = (For) statementNode.getPsi();
    return forStatement.getStatement().getNode();
  }

  protected TextRange getSurroundSelectionRange(ASTNode statementNode) {
    For forStatement = (For) statementNode.getPsi();
    // Only the first expression of each header part is read, which matches the single expression
    // in each slot of the template.
    final ASTNode initNode = forStatement.getInitialExpressions()[0].getNode();
    final ASTNode condNode = forStatement.getConditionalExpressions()[0].getNode();
    final ASTNode rptNode = forStatement.getRepeatedExpressions()[0].getNode();
    // The initializer's start offset is read before the removals, because a detached node no
    // longer has a position in the file.
    final int offset = initNode.getStartOffset();
    final ASTNode forNode = forStatement.getNode();
    forNode.removeChild(initNode);
    forNode.removeChild(condNode);
    forNode.removeChild(rptNode);
    return new TextRange(offset, offset);
  }

  public String getTemplateDescription() {
    return "for";
  }
}
