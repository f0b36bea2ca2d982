// Stand-in for the database plug-in's PostgresFireMode: a model property value.
package com.intellij.database.model.properties;

public enum PostgresFireMode {
  ORIGIN, ALWAYS, REPLICA, DISABLED
}
