/*
 * Turns an expression that forms a whole statement into a control statement whose condition is
 * that expression; subclasses supply the template text. The original statement is replaced and the
 * body's placeholder statement is deleted from the document. The returned empty range marks where
 * the placeholder was.
 */
package com.jetbrains.php.surroundWith;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ControlStatement;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;

public abstract class PhpWithControlStatementExpressionSurrounder extends PhpExpressionSurrounder {

  /**
   * Applies only when the expression is the whole statement apart from its terminating semicolon, so replacing the parent statement
   * loses nothing else.
   */
  protected boolean isApplicable(@NotNull PhpExpression expression) {
    if (expression.getContainingFile() == null || !expression.isValid()) {
      return false;
    }
    PsiElement parent = expression.getParent();
    // This is computed before the parent's type is checked. For the statement $x; with $x at
    // offset 0 and length 2, the tail is ;, which passes.
    String tail = parent.getText().substring(expression.getStartOffsetInParent() + expression.getTextLength()).trim();
    return parent instanceof Statement && !PhpLangUtil.isShortEchoTagStatement(parent) &&
        expression.getStartOffsetInParent() == 0 && (tail.isEmpty() || ";".equals(tail));
  }

  @NotNull
  protected abstract String getStatementTemplate();

  @NotNull
  protected TextRange surroundExpression(@NotNull Project project, @NotNull Editor editor, @NotNull PhpExpression phpExpression) {
    ControlStatement anIf = (ControlStatement) PhpPsiElementFactory.createStatement(project, getStatementTemplate());
    // The expression goes into the detached template's condition before the template is
    // reformatted and replaces the enclosing statement. The reassigned variable then holds the
    // inserted copy.
    anIf.getCondition().replace(phpExpression);

    anIf = CodeStyleManager.getInstance(project).reformat(anIf);
    anIf = (ControlStatement) phpExpression.getParent().replace(anIf);

    // The template's body must be a braced group holding a statement. The first statement found
    // there is the placeholder to remove.
    GroupStatement groupStatement = (GroupStatement) anIf.getStatement();
    assert groupStatement != null;
    assert groupStatement.isValid() : anIf.getText();

    Statement validStatement = PsiTreeUtil.findChildOfType(groupStatement, Statement.class);

    Document document = editor.getDocument();
    // Unblocking applies pending PSI edits to the document text, so the marker carries the
    // placeholder's offsets across that step before the text is deleted.
    RangeMarker rangeMarker = document.createRangeMarker(validStatement.getTextRange());
    PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(document);
    TextRange statementRange = new TextRange(rangeMarker.getStartOffset(), rangeMarker.getEndOffset());
    rangeMarker.dispose();

    int replacementPoint = statementRange.getStartOffset();
    document.deleteString(replacementPoint, statementRange.getEndOffset());
    return TextRange.create(replacementPoint, replacementPoint);
  }

}
