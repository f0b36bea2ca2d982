// Stand-in for the database plug-in's PostgresForeignTable: a foreign table of PostgreSQL in a database model.
package com.intellij.database.model.postgres;

import java.util.List;

public interface PostgresForeignTable extends PostgresTable {
  default String getServer() { return null; }

  default List<String> getOptions() { return List.of(); }
}
