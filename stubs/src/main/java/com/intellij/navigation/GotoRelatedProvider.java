// Stand-in for the IDE platform's GotoRelatedProvider: finds the related targets of a place in the code.
package com.intellij.navigation;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.psi.PsiElement;

import java.util.Collections;
import java.util.List;

public abstract class GotoRelatedProvider {
  public List<? extends GotoRelatedItem> getItems(PsiElement psiElement) {
    return Collections.emptyList();
  }

  public List<? extends GotoRelatedItem> getItems(DataContext context) {
    return Collections.emptyList();
  }
}
