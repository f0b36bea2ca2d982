// Stand-in for the database plug-in's SqliteCheck: a check of SQLite in a database model.
package com.intellij.database.model.sqlite;

import com.intellij.database.model.basic.BasicCheck;
import com.intellij.database.model.properties.SqliteOnConflictAlgorithm;

public interface SqliteCheck extends BasicCheck {
  default SqliteOnConflictAlgorithm getOnConflict() { return null; }
}
