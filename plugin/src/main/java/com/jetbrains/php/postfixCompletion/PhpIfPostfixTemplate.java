/*
 * PHP "if" postfix template: the selected topmost expression becomes the condition of an if
 * statement that the PHP expression surrounder builds.
 */
package com.jetbrains.php.postfixCompletion;

import com.intellij.codeInsight.template.postfix.templates.IfPostfixTemplateBase;
import com.intellij.lang.surroundWith.Surrounder;
import com.jetbrains.php.surroundWith.PhpExpressionWithIfSurrounder;

import org.jetbrains.annotations.NotNull;

public class PhpIfPostfixTemplate extends IfPostfixTemplateBase {

  public PhpIfPostfixTemplate() {
    super(PhpPostfixUtils.PHP_PSI_INFO, PhpPostfixUtils.selectorTopmost());
  }

  @NotNull
  @Override
  protected Surrounder getSurrounder() {
    return new PhpExpressionWithIfSurrounder();
  }
}
