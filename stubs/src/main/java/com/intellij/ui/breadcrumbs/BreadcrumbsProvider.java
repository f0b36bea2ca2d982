// Stand-in for the IDE platform's BreadcrumbsProvider: the editor breadcrumbs of the languages it names.
package com.intellij.ui.breadcrumbs;

import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public interface BreadcrumbsProvider {
  Language[] getLanguages();

  boolean acceptElement(@NotNull PsiElement element);

  @NotNull
  String getElementInfo(@NotNull PsiElement element);
}
