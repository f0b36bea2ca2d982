// Stand-in for the IDE platform's FindUsagesHandler: finds the usages of one element (by reference search).
package com.intellij.find.findUsages;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.Processor;

public abstract class FindUsagesHandler {
  /** The handler the factory answers when there is nothing to search. */
  public static final FindUsagesHandler NULL_HANDLER = new FindUsagesHandler(null) {
  };

  private final PsiElement myPsiElement;

  protected FindUsagesHandler(PsiElement psiElement) {
    myPsiElement = psiElement;
  }

  public final PsiElement getPsiElement() {
    return myPsiElement;
  }

  public final Project getProject() {
    return myPsiElement == null ? null : myPsiElement.getProject();
  }

  public PsiElement[] getPrimaryElements() {
    return new PsiElement[]{myPsiElement};
  }

  public PsiElement[] getSecondaryElements() {
    return PsiElement.EMPTY_ARRAY;
  }

  public static FindUsagesOptions createFindUsagesOptions(Project project, DataContext dataContext) {
    return new FindUsagesOptions(project);
  }

  public FindUsagesOptions getFindUsagesOptions() {
    return getFindUsagesOptions(null);
  }

  public FindUsagesOptions getFindUsagesOptions(DataContext dataContext) {
    return createFindUsagesOptions(getProject(), dataContext);
  }

  protected boolean isSearchForTextOccurrencesAvailable(PsiElement psiElement, boolean isSingleFile) {
    return false;
  }

  /** Reports every reference to the element in the options' scope; false once the processor stops. */
  public boolean processElementUsages(PsiElement element, Processor<UsageInfo> processor, FindUsagesOptions options) {
    if (!options.isUsages) return true;
    // Only references are reported here; unlike the platform's handler, text occurrences are not
    // searched even when isSearchForTextOccurrences is set.
    for (PsiReference reference : ReferencesSearch.search(element, options.searchScope, false).findAll()) {
      if (!processor.process(new UsageInfo(reference))) return false;
    }
    return true;
  }

  public AbstractFindUsagesDialog getFindUsagesDialog(boolean isSingleFile, boolean toShowInNewTab, boolean mustOpenInNewTab) {
    return new CommonFindUsagesDialog(myPsiElement, getProject(), getFindUsagesOptions(), toShowInNewTab, mustOpenInNewTab,
                                      isSingleFile, this);
  }
}
