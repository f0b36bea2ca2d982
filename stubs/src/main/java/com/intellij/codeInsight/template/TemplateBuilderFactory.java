// Stand-in for the IDE platform's TemplateBuilderFactory: gives template builders.
package com.intellij.codeInsight.template;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

/**
 * A plain singleton in this stub; the platform's comes from the application's services.
 */
public class TemplateBuilderFactory {
  private static final TemplateBuilderFactory INSTANCE = new TemplateBuilderFactory();

  public static TemplateBuilderFactory getInstance() {
    return INSTANCE;
  }

  public @NotNull TemplateBuilder createTemplateBuilder(@NotNull PsiElement element) {
    return new TemplateBuilderImpl(element);
  }
}
