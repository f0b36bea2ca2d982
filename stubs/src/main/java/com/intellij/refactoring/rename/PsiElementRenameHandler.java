// Stand-in for the IDE platform's PsiElementRenameHandler: the plain rename of the element in the data context (no dialog is shown here).
package com.intellij.refactoring.rename;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;

public class PsiElementRenameHandler implements RenameHandler {
  @Override
  public boolean isAvailableOnDataContext(DataContext dataContext) {
    return CommonDataKeys.PSI_ELEMENT.getData(dataContext) instanceof PsiNamedElement;
  }

  /** The element the data context points at, or null. */
  public static PsiElement getElement(DataContext dataContext) {
    return CommonDataKeys.PSI_ELEMENT.getData(dataContext);
  }

  /** Would open the rename dialog for the element; no dialog is shown here. */
  public static void invoke(PsiElement element, Project project, PsiElement nameSuggestionContext, Editor editor) {
  }

  @Override
  public void invoke(Project project, Editor editor, PsiFile file, DataContext dataContext) {
  }

  @Override
  public void invoke(Project project, PsiElement[] elements, DataContext dataContext) {
  }
}
