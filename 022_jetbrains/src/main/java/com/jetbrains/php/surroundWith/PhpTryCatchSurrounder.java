/*
 * Wraps statements in `try{}catch(Exception $e){}`. The statements go into the try body. The caret
 * is then set as an empty range at the start of the catch clause's exception type, so the user can
 * edit it straight away.
 */
package com.jetbrains.php.surroundWith;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Try;

public class PhpTryCatchSurrounder extends PhpStatementSurrounder {
  protected String getStatementTemplate(final Project project, PsiElement context) {
    return "try{}catch(Exception $e){}";
  }

  protected ASTNode getInsertIntoNode(ASTNode statementNode) {
    Try tryStatement = (Try) statementNode.getPsi();
    return tryStatement.getStatement().getNode();
  }

  protected TextRange getSurroundSelectionRange(ASTNode statementNode) {
    Try tryStatement = (Try) statementNode.getPsi();
    Statement body = tryStatement.getStatement();
    // The catch clause is expected to be the next PSI sibling after the try body; the cast fails
    // otherwise.
    Catch catchStatement = (Catch) body.getNextPsiSibling();
    final PhpPsiElement exType = catchStatement.getExceptionType();
    final int pos = exType.getTextOffset();
    return new TextRange(pos, pos);
  }

  public String getTemplateDescription() {
    return "try / catch";
  }
}
