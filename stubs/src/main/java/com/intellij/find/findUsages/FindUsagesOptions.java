// Stand-in for the IDE platform's FindUsagesOptions: what a find-usages run looks for and where.
package com.intellij.find.findUsages;

import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.SearchScope;

public class FindUsagesOptions implements Cloneable {
  public SearchScope searchScope;
  public boolean isSearchForTextOccurrences = true;
  public boolean isUsages = true;

  public FindUsagesOptions(Project project) {
    searchScope = GlobalSearchScope.projectScope(project);
  }

  public FindUsagesOptions(SearchScope searchScope) {
    this.searchScope = searchScope;
  }
}
