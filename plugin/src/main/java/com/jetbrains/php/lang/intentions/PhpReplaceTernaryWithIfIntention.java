/*
 * Rewrites the statement containing a ternary expression as an if/else with a full copy of that
 * statement in each arm, with the ternary replaced by its true or false variant. isAvailable
 * requires an enclosing statement that is neither a group statement nor a `const` declaration.
 * invoke then rebuilds the text around the nearest enclosing ternary.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.TernaryExpression;

import org.jetbrains.annotations.NotNull;

public class PhpReplaceTernaryWithIfIntention extends PsiElementBaseIntentionAction {
  /**
   * Also set as the action text whenever isAvailable succeeds.
   */
  public static final String TEXT = PhpBundle.message("intention.replace.ternary.expression.with.if");

  public void invoke(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) throws IncorrectOperationException {
    TernaryExpression ternaryExpression = (TernaryExpression)PhpPsiUtil.getParentByCondition(element, TernaryExpression.INSTANCEOF);
    if (ternaryExpression != null) {
      PsiElement trueVariant = ternaryExpression.getTrueVariant();
      PsiElement falseVariant = ternaryExpression.getFalseVariant();
      PsiElement condition = ternaryExpression.getCondition();

      if (trueVariant != null && falseVariant != null && condition != null) {
        PsiElement currentStatement = PhpPsiUtil.getParentByCondition(element, Statement.INSTANCEOF);
        if (currentStatement instanceof Statement) {

          int statementStart = currentStatement.getTextOffset();

          // The ternary's offset is made relative to the statement so it can index into the
          // statement's own text.
          int ternaryStart = ternaryExpression.getTextOffset() - statementStart;
          int ternaryLength = ternaryExpression.getTextLength();

          String statementText = currentStatement.getText();
          int ternaryEnd = ternaryStart + ternaryLength;
          // The prefix and suffix around the ternary are copied into both arms, and the condition
          // is evaluated once. For example, `$a = $c ? 1 : 2;` becomes `if ($c) { $a = 1; } else
          // {$a = 2;}`.
          String arg = "if (" + condition.getText() + ") { " + statementText.substring(0, ternaryStart) + trueVariant.getText() + statementText.substring(ternaryEnd);
          arg += " } else {" + statementText.substring(0, ternaryStart) + falseVariant.getText() + statementText.substring(ternaryEnd) + "}";

          // The statement is left unchanged if the text does not parse into an If.
          PsiElement newElement = PhpPsiElementFactory.createFirstFromText(project, If.class, arg);
          if (newElement != null) {
            currentStatement.replace(newElement);
          }
        }
      }
    }
  }

  public boolean isAvailable(@NotNull final Project project, final Editor editor, @NotNull final PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return false;
    }

    final TernaryExpression ternaryExpression = (TernaryExpression)PhpPsiUtil.getParentByCondition(element, TernaryExpression.INSTANCEOF);

    Statement statement = null;
    if (ternaryExpression != null) {
       statement = (Statement)PhpPsiUtil.getParentByCondition(ternaryExpression, Statement.INSTANCEOF);
    }
    // Group statements and `const` declarations are excluded because the rewrite would wrap them
    // in if blocks.
    if (statement != null && ! (statement instanceof GroupStatement) && !PhpPsiUtil.isOfType(statement.getFirstChild(), PhpTokenTypes.kwCONST)) {
      setText(TEXT);
      return true;
    }
    return false;
  }

  @Override
  @NotNull
  public String getFamilyName() {
    return "Replace ternary expression with if clause";
  }

  @Override
  @NotNull
  public String getText() {
    return TEXT;
  }
}
