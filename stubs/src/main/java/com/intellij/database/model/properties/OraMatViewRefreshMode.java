// Stand-in for the database plug-in's OraMatViewRefreshMode: a model property value.
package com.intellij.database.model.properties;

public enum OraMatViewRefreshMode {
  DEMAND, COMMIT, NEVER
}
