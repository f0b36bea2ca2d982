package com.jetbrains.php.refactoring.rename;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * A reference search for a PHP element in the given scope, the one rename makes; searchers can tell
 * it by its class.
 */
public class PhpRenameSearchParameters extends ReferencesSearch.SearchParameters {
  public PhpRenameSearchParameters(@NotNull PsiElement element, @NotNull SearchScope scope) {
    super(element, scope, false);
  }

  /** The references to the element in the project that a rename of it changes. */
  public static @NotNull Collection<PsiReference> findReferences(@NotNull PsiElement element) {
    return ReferencesSearch.search(new PhpRenameSearchParameters(element, GlobalSearchScope.projectScope(element.getProject()))).findAll();
  }
}
