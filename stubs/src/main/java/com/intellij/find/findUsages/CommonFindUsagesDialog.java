// Stand-in for the IDE platform's CommonFindUsagesDialog: the find-usages options dialog for an element.
package com.intellij.find.findUsages;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

public class CommonFindUsagesDialog extends AbstractFindUsagesDialog {
  protected final PsiElement myPsiElement;

  public CommonFindUsagesDialog(PsiElement element, Project project, FindUsagesOptions findUsagesOptions, boolean toShowInNewTab,
                                boolean mustOpenInNewTab, boolean isSingleFile, FindUsagesHandler handler) {
    super(project, findUsagesOptions, toShowInNewTab, mustOpenInNewTab, isSingleFile, false, true);
    myPsiElement = element;
  }
}
