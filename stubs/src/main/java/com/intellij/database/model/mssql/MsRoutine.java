// Stand-in for the database plug-in's MsRoutine: a routine of SQL Server in a database model.
package com.intellij.database.model.mssql;

import com.intellij.database.model.basic.BasicRoutine;

public interface MsRoutine extends BasicRoutine {
}
