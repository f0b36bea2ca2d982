// Stand-in for the SQL plug-in's SqlTokenRegistry: SQL element types by their names.
package com.intellij.sql.util;

import com.intellij.psi.tree.IElementType;

public final class SqlTokenRegistry {
  private SqlTokenRegistry() {
  }

  public static IElementType getCompositeType(String name) {
    IElementType[] found = IElementType.enumerate(t -> t.toString().equals(name));
    return found.length == 0 ? null : found[0];
  }
}
