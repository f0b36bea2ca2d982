// Stand-in for the SQL plug-in's SqlElementDescriptionProvider: the words that name a definition's kind.
package com.intellij.sql.psi.impl;

import com.intellij.sql.psi.SqlDefinition;

public final class SqlElementDescriptionProvider {
  private SqlElementDescriptionProvider() {
  }

  public static String getKindName(SqlDefinition definition) {
    return definition.getKind() == null ? "object" : definition.getKind().code().replace('-', ' ');
  }
}
