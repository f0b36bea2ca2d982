// Stand-in for the IDE platform's SearchScope: a set of files (or elements) a search runs over.
package com.intellij.psi.search;

import com.intellij.openapi.vfs.VirtualFile;

public abstract class SearchScope {
  public String getDisplayName() {
    return "Scope";
  }

  public abstract boolean contains(VirtualFile file);

  public SearchScope intersectWith(SearchScope other) {
    SearchScope self = this;
    return new SearchScope() {
      @Override
      public boolean contains(VirtualFile file) {
        return self.contains(file) && other.contains(file);
      }
    };
  }

  public SearchScope union(SearchScope other) {
    SearchScope self = this;
    return new SearchScope() {
      @Override
      public boolean contains(VirtualFile file) {
        return self.contains(file) || other.contains(file);
      }
    };
  }
}
