// Stand-in for the database plug-in's PostgresLocalTableColumn: a local table column of PostgreSQL in a database model.
package com.intellij.database.model.postgres;

import com.intellij.database.model.basic.BasicTableColumn;

public interface PostgresLocalTableColumn extends BasicTableColumn {
  default PostgresTable getTable() { return getParent() instanceof PostgresTable ? (PostgresTable)getParent() : null; }
}
