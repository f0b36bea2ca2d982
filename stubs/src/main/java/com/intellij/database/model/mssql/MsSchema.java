// Stand-in for the database plug-in's MsSchema: a schema of SQL Server in a database model.
package com.intellij.database.model.mssql;

import com.intellij.database.model.basic.BasicSchema;

public interface MsSchema extends BasicSchema {
}
