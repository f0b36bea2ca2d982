// Stand-in for the IDE platform's IfPostfixTemplateBase: expr.if becomes if (expr).
package com.intellij.codeInsight.template.postfix.templates;

import org.jetbrains.annotations.NotNull;

public abstract class IfPostfixTemplateBase extends SurroundPostfixTemplateBase {
  protected IfPostfixTemplateBase(@NotNull PostfixTemplatePsiInfo psiInfo, @NotNull PostfixTemplateExpressionSelector selector) {
    super("if", "if (expr)", psiInfo, selector);
  }
}
