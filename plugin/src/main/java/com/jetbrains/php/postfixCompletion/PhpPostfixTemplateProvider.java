/*
 * Gives the platform a fixed set of PHP postfix templates, built once per provider and returned as
 * is on each call.
 */
package com.jetbrains.php.postfixCompletion;

import com.intellij.codeInsight.template.postfix.templates.PostfixTemplate;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateProvider;
import org.jetbrains.annotations.NotNull;

import java.util.Set;

/**
 * The PHP postfix templates: if, else, var, notnull (also as nn), isset and throw.
 */
public class PhpPostfixTemplateProvider implements PostfixTemplateProvider {
  /**
   * Set.of makes the set immutable and throws if any two templates are equal; its iteration order
   * is unspecified.
   */
  private final Set<PostfixTemplate> myTemplates = Set.of(
    new PhpIfPostfixTemplate(),
    new PhpElsePostfixTemplate(),
    new PhpIntroduceVarPostfixTemplate(),
    new PhpIsNotNullPostfixTemplate(),
    new PhpIsNotNullPostfixTemplate("nn"),
    new PhpIssetPostfixTemplate(),
    new PhpThrowPostfixTemplate());

  @Override
  public @NotNull Set<PostfixTemplate> getTemplates() {
    return myTemplates;
  }
}
