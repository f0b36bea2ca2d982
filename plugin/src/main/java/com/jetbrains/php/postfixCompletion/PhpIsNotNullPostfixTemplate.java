/*
 * Postfix template that turns an expression into the condition "expr !== null" and wraps it in an
 * if statement, for example "$x.notnull" becoming if ($x !== null).
 */
package com.jetbrains.php.postfixCompletion;

import com.intellij.codeInsight.template.postfix.templates.SurroundPostfixTemplateBase;
import com.intellij.lang.surroundWith.Surrounder;
import com.jetbrains.php.surroundWith.PhpExpressionWithIfSurrounder;

import org.jetbrains.annotations.NotNull;

public class PhpIsNotNullPostfixTemplate extends SurroundPostfixTemplateBase {

  public PhpIsNotNullPostfixTemplate() {
    // The default key is "notnull"; the alias constructor lets the same template be registered
    // under another key.
    this("notnull");
  }
  public PhpIsNotNullPostfixTemplate(String alias) {
    super(alias, "if (expr !== null)", PhpPostfixUtils.PHP_PSI_INFO, PhpPostfixUtils.selectorTopmost());
  }

  @NotNull
  @Override
  protected String getTail() {
    // Appended after the expression text before the if-surrounder runs.
    return "!== null";
  }

  @NotNull
  @Override
  protected Surrounder getSurrounder() {
    return new PhpExpressionWithIfSurrounder();
  }
}
