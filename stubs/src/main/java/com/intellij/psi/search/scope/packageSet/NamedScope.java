// Stand-in for the IDE platform's NamedScope: a scope the user named in the settings.
package com.intellij.psi.search.scope.packageSet;

public class NamedScope {
  private final String myName;

  public NamedScope(String name) {
    myName = name;
  }

  public String getScopeId() {
    return myName;
  }
}
