/*
 * Find-usages handler for PHP elements that can search several primary elements at once and takes
 * its options from the per-project PhpFindUsagesConfiguration.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.find.findUsages.FindUsagesHandler;
import com.intellij.find.findUsages.FindUsagesOptions;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFindUsagesHandler extends FindUsagesHandler {
  private PsiElement[] myElementsToSearch;

  public PhpFindUsagesHandler(PsiElement psiElement) {
    this(psiElement, PsiElement.EMPTY_ARRAY);
  }

  public PhpFindUsagesHandler(PsiElement psiElement, @NotNull  PsiElement[] elementsToSearch) {
    super(psiElement);
    myElementsToSearch = elementsToSearch;
  }

  @NotNull
  @Override
  public PsiElement[] getPrimaryElements() {
    final PsiElement element = getPsiElement();
    // An empty array means searching only the element the handler was built for; otherwise the
    // given elements are returned as they are, without a copy.
    return myElementsToSearch.length == 0
           ?new PsiElement[]{ element }
           : myElementsToSearch;
  }

  /**
   * Offers the search-in-text-occurrences option for every element, in single files too.
   */
  protected boolean isSearchForTextOccurencesAvailable(PsiElement psiElement, boolean isSingleFile) {
    return true;
  }

  @NotNull
  @Override
  public FindUsagesOptions getFindUsagesOptions(@Nullable DataContext dataContext) {
    return PhpFindUsagesConfiguration.getInstance(getProject()).getFindUsagesOptions(dataContext);
  }
}
