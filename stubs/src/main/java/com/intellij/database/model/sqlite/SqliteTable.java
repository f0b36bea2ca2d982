// Stand-in for the database plug-in's SqliteTable: a table of SQLite in a database model.
package com.intellij.database.model.sqlite;

import com.intellij.database.model.basic.BasicTable;
import com.intellij.database.model.families.NamingFamily;

public interface SqliteTable extends BasicTable {
  default boolean isWithoutRowId() { return false; }

  default NamingFamily<? extends SqliteIndex> getIndices() { return NamingFamily.of(getChildren().filter(SqliteIndex.class)); }
}
