// Stand-in for the database plug-in's MsStoredColumn: a stored column of SQL Server in a database model.
package com.intellij.database.model.mssql;

import com.intellij.database.model.basic.BasicTableColumn;

public interface MsStoredColumn extends BasicTableColumn {
  default MsTable getTable() { return getParent() instanceof MsTable ? (MsTable)getParent() : null; }
}
