// Stand-in for the database plug-in's PostgresTable: a table of PostgreSQL in a database model.
package com.intellij.database.model.postgres;

import com.intellij.database.model.basic.BasicTable;
import java.util.List;

public interface PostgresTable extends BasicTable {
  default List<Long> getAncestorIds() { return List.of(); }
}
