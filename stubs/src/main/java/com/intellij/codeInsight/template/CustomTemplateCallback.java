// Stand-in for the IDE platform's CustomTemplateCallback: where in the editor a template or Emmet abbreviation is being expanded.
package com.intellij.codeInsight.template;

import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;

public class CustomTemplateCallback {
  private final PsiElement myContext;

  public CustomTemplateCallback(@NotNull PsiElement context) {
    myContext = context;
  }

  /** The element at the caret. */
  public @NotNull PsiElement getContext() {
    return myContext;
  }
}
