package com.jetbrains.php.postfixCompletion;

import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateExpressionSelector;
import com.intellij.codeInsight.template.postfix.templates.StringBasedPostfixTemplate;
import org.jetbrains.annotations.NotNull;

/**
 * A PHP postfix template given as template text around $expr$ (see PhpThrowPostfixTemplate).
 */
public abstract class PhpStringBasedPostfixTemplate extends StringBasedPostfixTemplate {
  protected PhpStringBasedPostfixTemplate(@NotNull String name, @NotNull String example, @NotNull PostfixTemplateExpressionSelector selector) {
    super(name, example, selector);
  }
}
