/*
 * Wraps the selected statements in a for loop. The template's loop has placeholder init, condition
 * and repeat expressions, so it parses as a complete for statement. The selection is moved into
 * its body. Afterwards the three expressions are deleted, leaving an empty range where the init
 * expression began, so the user can type the header there.
 */
package com.jetbrains.php.surroundWith;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.psi.elements.For;

import org.jetbrains.annotations.NotNull;

public class PhpForSurrounder extends PhpStatementSurrounder {
  @Override
  protected String getStatementTemplate(Project project, PsiElement insertionPoint) {
    return "for($a=0;$a<1;$a++){}";
  }

  @Override
  protected ASTNode getInsertIntoNode(ASTNode statementNode) {
    final For forStatement = (For) statementNode.getPsi();

    // The loop body, a braced group statement, receives the moved selection.
    return forStatement.getStatement().getNode();
  }

  @Override
  protected TextRange getSurroundSelectionRange(ASTNode statementNode) {
    final For forStatement = (For) statementNode.getPsi();
    // Only the first expression of each header part is taken; the template has exactly one of
    // each.
    final ASTNode initNode = forStatement.getInitialExpressions()[0].getNode();
    final ASTNode condNode = forStatement.getConditionalExpressions()[0].getNode();
    final ASTNode rptNode = forStatement.getRepeatedExpressions()[0].getNode();
    // The offset is read before the removals, because deleting nodes shifts later positions.
    int offset = initNode.getStartOffset();

    ASTNode forNode = forStatement.getNode();
    forNode.removeChild(initNode);
    forNode.removeChild(condNode);
    forNode.removeChild(rptNode);

    return new TextRange(offset, offset);
  }

  public String getTemplateDescription() {
    return "for";
  }

  public TextRange surroundElements(@NotNull Project project, @NotNull Editor editor,
                                    @NotNull PsiElement[] elements) throws IncorrectOperationException {
    return super.surroundElements(project, editor, elements);
  }

  public boolean isApplicable(@NotNull PsiElement[] strings) {
    return super.isApplicable(strings);
  }
}
