// Stand-in for the IDE platform's DefaultPsiElementCellRenderer: shows a PSI element by its name.
package com.intellij.ide.util;

import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;

public class DefaultPsiElementCellRenderer extends PsiElementListCellRenderer<PsiElement> {
  @Override
  public String getElementText(PsiElement element) {
    String name = element instanceof PsiNamedElement ? ((PsiNamedElement)element).getName() : null;
    return name != null ? name : element.getText();
  }

  @Override
  protected String getContainerText(PsiElement element, String name) {
    // Unlike the platform renderer, which shows the element's location here, this stub gives no
    // container text.
    return null;
  }

  @Override
  protected int getIconFlags() {
    return 0;
  }

  public TargetPresentation computePresentation(PsiElement element) {
    return TargetPresentation.builder(getElementText(element)).presentation();
  }
}
