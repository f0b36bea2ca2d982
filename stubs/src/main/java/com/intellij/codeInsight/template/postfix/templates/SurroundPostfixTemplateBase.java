// Stand-in for the IDE platform's SurroundPostfixTemplateBase: wraps the expression in head/tail text, then surrounds it (if, while, ...).
package com.intellij.codeInsight.template.postfix.templates;

import com.intellij.lang.surroundWith.Surrounder;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public abstract class SurroundPostfixTemplateBase extends PostfixTemplateWithExpressionSelector {
  protected final PostfixTemplatePsiInfo myPsiInfo;

  protected SurroundPostfixTemplateBase(@NotNull String name, @NotNull String descr, @NotNull PostfixTemplatePsiInfo psiInfo,
                                        @NotNull PostfixTemplateExpressionSelector selector) {
    super(name, descr, selector);
    myPsiInfo = psiInfo;
  }

  protected @NotNull String getHead() {
    return "";
  }

  protected @NotNull String getTail() {
    return "";
  }

  protected abstract @NotNull Surrounder getSurrounder();

  /** The expression with head and tail around it. */
  protected PsiElement getWrappedExpression(PsiElement expression) {
    if (getHead().isEmpty() && getTail().isEmpty()) return expression;
    return myPsiInfo.createExpression(expression, getHead(), getTail());
  }

  @Override
  protected void expandForChooseExpression(@NotNull PsiElement expression, @NotNull Editor editor) {
    PsiElement replaced = expression.replace(getWrappedExpression(expression));
    // The range the surrounder returns is ignored in this stub, so the caret stays put, unlike the
    // IDE platform, which moves it to that range's start.
    getSurrounder().surroundElements(expression.getProject(), editor, new PsiElement[]{replaced});
  }
}
