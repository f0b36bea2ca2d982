// Stand-in for the IDE platform's ReferencesSearch: finds the references to an element. The
// stand-in host has no search engine, so a search finds nothing.
package com.intellij.psi.search.searches;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.Query;

import java.util.Collections;

public final class ReferencesSearch {
  private ReferencesSearch() {
  }

  public static Query<PsiReference> search(PsiElement element) {
    return search(new SearchParameters(element, null, false));
  }

  public static Query<PsiReference> search(PsiElement element, SearchScope scope) {
    return search(new SearchParameters(element, scope, false));
  }

  public static Query<PsiReference> search(PsiElement element, SearchScope scope, boolean ignoreAccessScope) {
    return search(new SearchParameters(element, scope, ignoreAccessScope));
  }

  public static Query<PsiReference> search(SearchParameters parameters) {
    return Collections::emptyList;
  }

  public static class SearchParameters {
    private final PsiElement myElement;
    private final SearchScope myScope;
    private final boolean myIgnoreAccessScope;
    private final com.intellij.psi.search.SearchRequestCollector myOptimizer = new com.intellij.psi.search.SearchRequestCollector();

    public SearchParameters(PsiElement element, SearchScope scope, boolean ignoreAccessScope) {
      myElement = element;
      myScope = scope;
      myIgnoreAccessScope = ignoreAccessScope;
    }

    public PsiElement getElementToSearch() {
      return myElement;
    }

    public Project getProject() {
      return myElement.getProject();
    }

    public SearchScope getScopeDeterminedByUser() {
      return myScope;
    }

    public SearchScope getEffectiveSearchScope() {
      return myScope != null ? myScope : GlobalSearchScope.allScope(getProject());
    }

    /** Collects the extra words searchers ask to look for. */
    public com.intellij.psi.search.SearchRequestCollector getOptimizer() {
      return myOptimizer;
    }

    public boolean isIgnoreAccessScope() {
      return myIgnoreAccessScope;
    }
  }
}
