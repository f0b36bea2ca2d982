// Stand-in for the database plug-in's PostgresRoutineConcurrencyKind: a model property value.
package com.intellij.database.model.properties;

public enum PostgresRoutineConcurrencyKind {
  UNSAFE, RESTRICTED, SAFE;

  /** The word after "parallel" in a routine definition. */
  public String getModifier() {
    return name().toLowerCase(java.util.Locale.ENGLISH);
  }
}
