// Stand-in for the database plug-in's SqliteIndex: a index of SQLite in a database model.
package com.intellij.database.model.sqlite;

import com.intellij.database.model.basic.BasicIndex;
import java.util.List;

public interface SqliteIndex extends BasicIndex {
  default List<String> getColumnCollations() { return List.of(); }
}
