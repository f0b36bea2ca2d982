// Stand-in for the database plug-in's MsSynonym: a synonym of SQL Server in a database model.
package com.intellij.database.model.mssql;

import com.intellij.database.model.basic.BasicSynonym;

public interface MsSynonym extends BasicSynonym {
}
