/*
 * Lets reference searches on a Blade template find plain-word uses of its name. For a file of the
 * Blade type whose name ends in '.blade.php', the suffix is cut and the bare name is queued as a
 * case-insensitive word search in any context of the effective scope. No references go to the
 * consumer directly from here.
 */
package com.jetbrains.php.blade.lang;

import com.intellij.openapi.application.QueryExecutorBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.UsageSearchContext;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.Processor;
import com.jetbrains.php.blade.BladeFileType;

import org.jetbrains.annotations.NotNull;

public final class BladeFileSearcher extends QueryExecutorBase<PsiReference, ReferencesSearch.SearchParameters> {

  @Override
  public void processQuery(final @NotNull ReferencesSearch.SearchParameters queryParameters, final @NotNull Processor<? super PsiReference> consumer) {
    PsiElement search = queryParameters.getElementToSearch();

    if (search instanceof PsiFile searchedFile) {
      if (searchedFile.getFileType() == BladeFileType.INSTANCE) {
        String name = searchedFile.getName();
        String suffix = ".blade.php";
        if (name.endsWith(suffix)) {
          name = name.substring(0, name.length() - suffix.length());
          // Example: 'welcome.blade.php' gives 'welcome', so occurrences of 'welcome' in the scope
          // are checked for references to the file.
          queryParameters.getOptimizer().searchWord(name, queryParameters.getEffectiveSearchScope(), UsageSearchContext.ANY, false, search);
        }
      }
    }
  }
}
