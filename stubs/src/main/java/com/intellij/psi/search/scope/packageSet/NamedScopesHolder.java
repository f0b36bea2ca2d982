// Stand-in for the IDE platform's NamedScopesHolder: looks up a user-named scope; none are defined here.
package com.intellij.psi.search.scope.packageSet;

import com.intellij.openapi.project.Project;

public abstract class NamedScopesHolder {
  public static NamedScope getScope(Project project, String scopeName) {
    return null;
  }
}
