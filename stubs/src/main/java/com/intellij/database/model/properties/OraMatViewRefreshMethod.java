// Stand-in for the database plug-in's OraMatViewRefreshMethod: a model property value.
package com.intellij.database.model.properties;

public enum OraMatViewRefreshMethod {
  COMPLETE, FAST, FORCE, NEVER
}
