// Stand-in for the database plug-in's SearchPath: the schemas that unqualified names resolve in.
package com.intellij.database.vfs;

import java.util.List;

public final class SearchPath {
  private final List<String> myElements;

  public SearchPath(List<String> elements) {
    myElements = List.copyOf(elements);
  }

  public List<String> getElements() {
    return myElements;
  }
}
