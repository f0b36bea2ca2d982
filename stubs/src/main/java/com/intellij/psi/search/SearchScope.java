// Stand-in for the IDE platform's SearchScope: the set of places a search looks in.
package com.intellij.psi.search;

import com.intellij.openapi.vfs.VirtualFile;

public abstract class SearchScope {
  public String getDisplayName() {
    return "";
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
