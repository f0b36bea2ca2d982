/*
 * Abstract base for intentions that wrap the statement holding a variable or array access at the
 * caret in an if whose condition calls a function named by the subclass. isAvailable finds that
 * expression, renders a trimmed form of it and puts it in the menu label. invoke builds an if
 * statement with a placeholder echo body. It replaces the enclosing statement with that if, then
 * puts a copy of the original statement in place of the placeholder.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.PhpEchoStatement;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.util.PhpTrimRendererVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpSurroundWithCallBaseIntention extends PsiElementBaseIntentionAction {

  @NotNull
  @Override
  public String getFamilyName() {
    // The family name depends only on the callee name, while the per-caret label with the
    // expression text is set in isAvailable.
    return "Surround with '" + getCalleeName() + "'";
  }

  @NotNull
  protected abstract String getCalleeName();

  @Override
  public boolean isAvailable(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return false;
    }
    final PhpPsiElement expr = getExpressionToSurround(element);
    if (expr != null) {
      // The expression is rendered in trimmed form so long expressions keep the menu label short.
      final PhpTrimRendererVisitor renderer = new PhpTrimRendererVisitor(15, 5);
      expr.accept(renderer);
      setText(createText(getCalleeName(), renderer.toString()));
      return true;
    }

    return false;
  }

  @NotNull
  private static String createText(@NotNull final String calleeName, @NotNull final String text) {
    StringBuilder sb = new StringBuilder();
    sb.append("Surround with 'if(");
    sb.append(calleeName);
    sb.append("(");
    sb.append(text);
    sb.append(")){...}'");
    return sb.toString();
  }

  @Nullable
  protected PhpExpression getExpressionToSurround(@NotNull PsiElement element) {
    // A Variable at the caret is preferred; an ArrayAccessExpression is tried only when none is
    // found.
    final Variable variable = PhpPsiUtil.findCleanElementAt(element, Variable.class);
    if (variable != null) {
      return variable;
    }
    final ArrayAccessExpression expr = PhpPsiUtil.findCleanElementAt(element, ArrayAccessExpression.class);
    if (expr != null) {
      return expr;
    }
    return null;
  }

  @Override
  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
    final PhpPsiElement variable = getExpressionToSurround(element);
    // invoke relies on isAvailable having found an expression at the same caret.
    assert variable != null;
    StringBuilder sb = new StringBuilder();
    sb.append("if(");
    sb.append(getCalleeName());
    // With callee isset and expression $a this builds "if(isset($a)){\necho 1;\n}\n"; the echo is
    // only a placeholder.
    sb.append("(").append(variable.getText()).
      append(")){\n").
      append("echo 1;\n").
      append("}\n");

    PsiElement ifClause = PhpPsiElementFactory.createStatement(project, sb.toString());
    Statement statement = PsiTreeUtil.getParentOfType(variable, Statement.class);

    // The statement is copied before it is replaced, because after the replace it is no longer
    // part of the file.
    PsiElement statementCopy = statement.copy();

    // The element returned by replace is the one actually in the file, so the placeholder is
    // searched for there.
    ifClause = statement.replace(ifClause);
    PhpEchoStatement echo = PsiTreeUtil.findChildOfType(ifClause, PhpEchoStatement.class);
    echo.replace(statementCopy);
  }
}
