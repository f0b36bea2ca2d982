// Stand-in for the database plug-in's SqliteTableColumn: a table column of SQLite in a database model.
package com.intellij.database.model.sqlite;

import com.intellij.database.model.basic.BasicTableColumn;
import com.intellij.database.model.properties.SqliteOnConflictAlgorithm;

public interface SqliteTableColumn extends BasicTableColumn {
  default SqliteTable getTable() { return getParent() instanceof SqliteTable ? (SqliteTable)getParent() : null; }

  default String getCollation() { return null; }

  default SqliteOnConflictAlgorithm getOnNullConflict() { return null; }
}
