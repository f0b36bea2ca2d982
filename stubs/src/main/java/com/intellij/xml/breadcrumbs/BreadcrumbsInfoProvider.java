// Stand-in for the IDE platform's BreadcrumbsInfoProvider: what the editor's breadcrumbs show for the elements of some languages.
package com.intellij.xml.breadcrumbs;

import com.intellij.lang.Language;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BreadcrumbsInfoProvider {
  public abstract Language[] getLanguages();

  public abstract boolean acceptElement(@NotNull PsiElement e);

  public abstract @NotNull String getElementInfo(@NotNull PsiElement e);

  public @Nullable String getElementTooltip(@NotNull PsiElement e) {
    return null;
  }
}
