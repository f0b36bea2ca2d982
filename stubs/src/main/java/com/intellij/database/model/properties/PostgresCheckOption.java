// Stand-in for the database plug-in's PostgresCheckOption: a model property value.
package com.intellij.database.model.properties;

public enum PostgresCheckOption {
  NONE, LOCAL, CASCADED
}
