// Stand-in for the database plug-in's PostgresTableColumn: a table column of PostgreSQL in a database model.
package com.intellij.database.model.postgres;

import com.intellij.database.model.basic.BasicTableColumn;

public interface PostgresTableColumn extends BasicTableColumn {
  default boolean isInherited() { return false; }

  default PostgresTable getTable() { return getParent() instanceof PostgresTable ? (PostgresTable)getParent() : null; }
}
