// Stand-in for the IDE platform's ElseExpressionPostfixTemplateBase: expr.else becomes if (!expr).
package com.intellij.codeInsight.template.postfix.templates;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public abstract class ElseExpressionPostfixTemplateBase extends SurroundPostfixTemplateBase {
  protected ElseExpressionPostfixTemplateBase(@NotNull PostfixTemplatePsiInfo psiInfo, @NotNull PostfixTemplateExpressionSelector selector) {
    super("else", "if (!expr)", psiInfo, selector);
  }

  @Override
  protected PsiElement getWrappedExpression(PsiElement expression) {
    return myPsiInfo.getNegatedExpression(expression);
  }
}
