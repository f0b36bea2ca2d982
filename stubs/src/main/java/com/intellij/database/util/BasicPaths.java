// Stand-in for the database plug-in's BasicPaths: the path of a model element from its database down.
package com.intellij.database.util;

import com.intellij.database.model.basic.BasicElement;
import com.intellij.database.model.basic.BasicRoot;

public final class BasicPaths {
  private final String myDisplayName;

  private BasicPaths(String displayName) {
    myDisplayName = displayName;
  }

  public static BasicPaths of(BasicElement element) {
    StringBuilder b = new StringBuilder();
    for (BasicElement e = element; e != null && !(e instanceof BasicRoot); e = e.getParent()) {
      if (b.length() > 0) b.insert(0, '.');
      b.insert(0, e.getName() == null ? "?" : e.getName());
    }
    return new BasicPaths(b.toString());
  }

  /** The names from the database down, dot-separated. */
  public String getDisplayName() {
    return myDisplayName;
  }
}
