// Stand-in for the database plug-in's GenericDialect: the dialect for servers of unknown kind.
package com.intellij.database.dialects;

public final class GenericDialect implements DatabaseDialectEx {
  public static final GenericDialect INSTANCE = new GenericDialect();

  @Override
  public String getDisplayName() {
    return "Generic";
  }
}
