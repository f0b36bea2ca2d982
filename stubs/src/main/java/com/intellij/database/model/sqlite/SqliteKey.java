// Stand-in for the database plug-in's SqliteKey: a key of SQLite in a database model.
package com.intellij.database.model.sqlite;

import com.intellij.database.model.basic.BasicKey;
import com.intellij.database.model.properties.SqliteOnConflictAlgorithm;

public interface SqliteKey extends BasicKey {
  default String getUnderlyingIndexName() { return null; }

  default SqliteOnConflictAlgorithm getOnConflict() { return null; }

  default SqliteTable getTable() { return getParent() instanceof SqliteTable ? (SqliteTable)getParent() : null; }
}
