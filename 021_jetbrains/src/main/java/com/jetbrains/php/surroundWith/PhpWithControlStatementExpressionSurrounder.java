/*
 * Turns a PHP expression that makes up a whole statement into a control statement whose condition
 * is that expression. isApplicable checks that the expression fills its parent statement apart
 * from a semicolon. surroundExpression builds the control statement from the subclass template,
 * puts the expression in as its condition, reformats it and swaps it in for the old statement. It
 * then deletes the placeholder statement in the body and returns an empty range where that
 * placeholder began.
 */
package com.jetbrains.php.surroundWith;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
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
  protected boolean isApplicable(@NotNull PhpExpression expression) {
    PsiElement parent = expression.getParent();
    if (!(parent instanceof Statement) || PhpLangUtil.isShortEchoTagStatement(parent)) {
      return false;
    }
    // Applies only when the expression spans its entire parent statement apart from its terminating
    // semicolon, so replacing that statement loses no other text.
    String tail = parent.getText().substring(expression.getStartOffsetInParent() + expression.getTextLength()).trim();
    // Example: parent text "foo();" with the expression "foo()" at offset 0 and length 5 leaves
    // the tail ";", so the expression is accepted.
    return expression.getStartOffsetInParent() == 0 && (tail.isEmpty() || ";".equals(tail));
  }

  @NotNull
  protected abstract String getStatementTemplate();

  @NotNull
  protected TextRange surroundExpression(@NotNull Project project,
                                         @NotNull Editor editor,
                                         @NotNull PhpExpression phpExpression) {
    // The template must parse to a ControlStatement with a condition and a GroupStatement body
    // that holds a Statement, because the casts and lookups below depend on that.
    ControlStatement controlStatement = (ControlStatement)PhpPsiElementFactory.createStatement(project, getStatementTemplate());

    // The original expression stays in the file until its parent statement is replaced two steps
    // later.
    controlStatement.getCondition().replace(phpExpression);
    // reformat and replace both return the element actually left in the tree, so the variable is
    // reassigned each time.
    controlStatement = (ControlStatement)CodeStyleManager.getInstance(project).reformat(controlStatement);

    controlStatement = (ControlStatement)phpExpression.getParent().replace(controlStatement);
    Document document = editor.getDocument();

    // PSI edits must be flushed to the document and the document unblocked before deleteString may
    // change it directly.
    PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(document);

    GroupStatement controlStatementBody = (GroupStatement)controlStatement.getStatement();
    assert controlStatementBody != null;

    // The first Statement in the body is the template's placeholder. Only its text is removed.
    Statement firstStatement = PsiTreeUtil.findChildOfType(controlStatementBody, Statement.class);
    TextRange range = firstStatement.getTextRange();

    int startOffset = range.getStartOffset();
    document.deleteString(startOffset, range.getEndOffset());

    // The zero-length range leaves the caret where the placeholder began.
    return TextRange.create(startOffset, startOffset);
  }
}
