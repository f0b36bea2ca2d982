/*
 * PHP "else" postfix template; the base class supplies the else-specific behaviour, and this class
 * plugs in PHP PSI info, selection of the topmost expression, and the PHP if-surrounder.
 */
package com.jetbrains.php.postfixCompletion;

import com.intellij.codeInsight.template.postfix.templates.ElseExpressionPostfixTemplateBase;
import com.intellij.lang.surroundWith.Surrounder;
import com.jetbrains.php.surroundWith.PhpExpressionWithIfSurrounder;

import org.jetbrains.annotations.NotNull;

public class PhpElsePostfixTemplate extends ElseExpressionPostfixTemplateBase {
  protected PhpElsePostfixTemplate() {
    super(PhpPostfixUtils.PHP_PSI_INFO, PhpPostfixUtils.selectorTopmost());
  }

  @NotNull
  @Override
  protected Surrounder getSurrounder() {
    return new PhpExpressionWithIfSurrounder();
  }
}
