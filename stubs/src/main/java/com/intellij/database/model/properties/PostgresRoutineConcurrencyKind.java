// Stand-in for the database plug-in's PostgresRoutineConcurrencyKind: a model property value.
package com.intellij.database.model.properties;

public enum PostgresRoutineConcurrencyKind {
  UNSAFE, RESTRICTED, SAFE
}
