// Stand-in for the IDE platform's PostfixTemplateProvider: a language's set of postfix templates.
package com.intellij.codeInsight.template.postfix.templates;

import org.jetbrains.annotations.NotNull;

import java.util.Set;

public interface PostfixTemplateProvider {
  @NotNull Set<PostfixTemplate> getTemplates();
}
