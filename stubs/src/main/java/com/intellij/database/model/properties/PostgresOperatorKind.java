// Stand-in for the database plug-in's PostgresOperatorKind: a model property value.
package com.intellij.database.model.properties;

public enum PostgresOperatorKind {
  INFIX, PREFIX, POSTFIX
}
