// Stand-in for the database plug-in's PostgresForeignTableColumn: a foreign table column of PostgreSQL in a database model.
package com.intellij.database.model.postgres;

import java.util.List;

public interface PostgresForeignTableColumn extends PostgresTableColumn {
  default List<String> getOptions() { return List.of(); }
}
