// Stand-in for the database plug-in's SqliteOnConflictAlgorithm: a model property value.
package com.intellij.database.model.properties;

public enum SqliteOnConflictAlgorithm {
  ROLLBACK, ABORT, FAIL, IGNORE, REPLACE
}
