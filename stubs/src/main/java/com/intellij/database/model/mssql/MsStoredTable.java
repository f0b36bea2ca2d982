// Stand-in for the database plug-in's MsStoredTable: a stored table of SQL Server in a database model.
package com.intellij.database.model.mssql;

import com.intellij.database.model.basic.BasicTable;

public interface MsStoredTable extends BasicTable {
}
