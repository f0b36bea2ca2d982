// Stand-in for the database plug-in's SearchPath: the schemas that unqualified names resolve in.
package com.intellij.database.vfs;

import java.util.List;

public final class SearchPath {
  private final List<String> myElements;

  public SearchPath(List<String> elements) {
    myElements = List.copyOf(elements);
  }

  /** The first element: the one names are looked up in first. */
  public String getCurrent() {
    return myElements.isEmpty() ? null : myElements.get(0);
  }

  public List<String> getElements() {
    return myElements;
  }
}
