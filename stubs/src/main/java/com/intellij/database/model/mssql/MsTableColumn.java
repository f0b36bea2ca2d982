// Stand-in for the database plug-in's MsTableColumn: a table column of SQL Server in a database model.
package com.intellij.database.model.mssql;

public interface MsTableColumn extends MsStoredColumn {
  default MsTable getTable() { return getParent() instanceof MsTable ? (MsTable)getParent() : null; }
}
