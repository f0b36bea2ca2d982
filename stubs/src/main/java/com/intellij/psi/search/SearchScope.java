// Stand-in for the IDE platform's SearchScope: the set of places a search looks in.
package com.intellij.psi.search;

public abstract class SearchScope {
  public String getDisplayName() {
    return "";
  }
}
