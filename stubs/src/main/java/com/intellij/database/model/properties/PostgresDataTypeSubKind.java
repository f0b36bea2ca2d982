// Stand-in for the database plug-in's PostgresDataTypeSubKind: a model property value.
package com.intellij.database.model.properties;

public enum PostgresDataTypeSubKind {
  ENUM, COMPOSITE, DOMAIN
}
