// Stand-in for the database plug-in's MsTableType: a table type of SQL Server in a database model.
package com.intellij.database.model.mssql;

import com.intellij.database.model.basic.BasicLikeTable;
import com.intellij.database.model.basic.BasicSchemaObject;

public interface MsTableType extends BasicLikeTable, BasicSchemaObject {
}
