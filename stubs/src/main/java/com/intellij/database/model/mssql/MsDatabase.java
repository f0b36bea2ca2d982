// Stand-in for the database plug-in's MsDatabase: a database of SQL Server in a database model.
package com.intellij.database.model.mssql;

import com.intellij.database.model.basic.BasicDatabase;

public interface MsDatabase extends BasicDatabase {
}
