package com.jetbrains.php.refactoring.rename;

import com.intellij.psi.PsiElement;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;

import org.jetbrains.annotations.NotNull;

/**
 * A reference search for a PHP element in the given scope, the one rename makes; searchers can tell
 * it by its class.
 */
public class PhpRenameSearchParameters extends ReferencesSearch.SearchParameters {
  public PhpRenameSearchParameters(@NotNull PsiElement element, @NotNull SearchScope scope) {
    super(element, scope, false);
  }
}
