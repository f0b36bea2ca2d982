/*
 * Postfix template that wraps an expression in isset(...) and then in an if statement, for example
 * "$a['k'].isset" becoming if (isset($a['k'])).
 */
package com.jetbrains.php.postfixCompletion;

import com.intellij.codeInsight.template.postfix.templates.SurroundPostfixTemplateBase;
import com.intellij.lang.surroundWith.Surrounder;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.surroundWith.PhpExpressionWithIfSurrounder;

import org.jetbrains.annotations.NotNull;

public class PhpIssetPostfixTemplate extends SurroundPostfixTemplateBase {

  protected PhpIssetPostfixTemplate() {
    // The selector only offers expressions accepted by the condition below, so the template is not
    // offered elsewhere.
    super("isset", "if (isset(expr))", PhpPostfixUtils.PHP_PSI_INFO, PhpPostfixUtils.selectorTopmost(IS_AVAIALABLE_AS_ISSET_ARGUMENT));
  }

  /**
   * Accepts only field references, array access expressions and variables, the forms that PHP
   * allows inside isset.
   */
  public static Condition<PsiElement> IS_AVAIALABLE_AS_ISSET_ARGUMENT = new Condition<PsiElement>() {
    @Override
    public boolean value(PsiElement o) {
      return PhpPsiUtil.isOfType(o, PhpElementTypes.FIELD_REFERENCE) ||
             PhpPsiUtil.isOfType(o, PhpElementTypes.ARRAY_ACCESS_EXPRESSION) ||
             PhpPsiUtil.isOfType(o, PhpStubElementTypes.VARIABLE);

    }
  };

  @NotNull
  @Override
  protected String getHead() {
    // The head and tail enclose the expression text, producing isset(expr), which the
    // if-surrounder then takes as its condition.
    return "isset(";
  }

  @NotNull
  @Override
  protected String getTail() {
    return ")";
  }

  @NotNull
  @Override
  protected Surrounder getSurrounder() {
    return new PhpExpressionWithIfSurrounder();
  }
}
