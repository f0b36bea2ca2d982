/*
 * Wraps statements in a foreach loop built from `foreach($a as $b){}`. The statements go into the
 * loop's last child, the braced body. The array and value placeholders are then deleted, and the
 * caret is left where `$a` stood.
 */
package com.jetbrains.php.surroundWith;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;

public class PhpForeachSurrounder extends PhpStatementSurrounder {
  protected String getStatementTemplate(final Project project, PsiElement context) {
    return "foreach($a as $b){}";
  }

  /**
   * The foreach's last child is taken as the body; in the template, that is the `{}` group.
   */
  protected ASTNode getInsertIntoNode(ASTNode statementNode) {
    ForeachStatement foreachStatement = (ForeachStatement) statementNode.getPsi();
    return foreachStatement.getLastChild().getNode();
  }

  protected TextRange getSurroundSelectionRange(ASTNode statementNode) {
    ForeachStatement foreachStatement = (ForeachStatement) statementNode.getPsi();
    final ASTNode arrNode = foreachStatement.getArray().getNode();
    final ASTNode varNode = foreachStatement.getValue().getNode();
    // The array's start offset is read before the placeholders are removed, since detached nodes
    // have no file position.
    final int offset = arrNode.getStartOffset();
    final ASTNode forNode = foreachStatement.getNode();
    forNode.removeChild(arrNode);
    forNode.removeChild(varNode);
    return new TextRange(offset, offset);
  }

  public String getTemplateDescription() {
    return "foreach";
  }
}
