// Stand-in for the database plug-in's PostgresVolatilityKind: a model property value.
package com.intellij.database.model.properties;

public enum PostgresVolatilityKind {
  IMMUTABLE, STABLE, VOLATILE
}
