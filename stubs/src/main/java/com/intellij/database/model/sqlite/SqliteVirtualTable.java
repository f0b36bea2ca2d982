// Stand-in for the database plug-in's SqliteVirtualTable: a virtual table of SQLite in a database model.
package com.intellij.database.model.sqlite;

import com.intellij.database.model.basic.BasicTable;
import java.util.List;

public interface SqliteVirtualTable extends BasicTable {
  default String getModule() { return null; }

  default List<String> getArguments() { return List.of(); }
}
