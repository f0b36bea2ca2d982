// Stand-in for the IDE platform's GlobalSearchScopes: more ready-made scopes.
package com.intellij.psi.search;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public final class GlobalSearchScopes extends GlobalSearchScopesCore {
  private GlobalSearchScopes() {
  }

  public static GlobalSearchScope projectTestScope(Project project) {
    return GlobalSearchScope.projectScope(project);
  }

  public static GlobalSearchScope projectProductionScope(Project project) {
    return GlobalSearchScope.projectScope(project);
  }

  /** The files of a named scope; with no scope definitions here, the whole project. */
  public static GlobalSearchScope filterScope(Project project, com.intellij.psi.search.scope.packageSet.NamedScope set) {
    return GlobalSearchScope.projectScope(project);
  }
}
