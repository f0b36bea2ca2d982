// Stand-in for the database plug-in's PostgresLocalTableColumn: a local table column of PostgreSQL in a database model.
package com.intellij.database.model.postgres;

import com.intellij.database.model.basic.BasicTable;

public interface PostgresLocalTableColumn extends PostgresTableColumn {
  default String getSequenceName() { return null; }

  default PostgresSchema getSchema() { BasicTable t = getTable(); return t != null && t.getParent() instanceof PostgresSchema ? (PostgresSchema)t.getParent() : null; }
}
