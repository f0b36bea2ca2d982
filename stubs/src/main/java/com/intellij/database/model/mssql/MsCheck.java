// Stand-in for the database plug-in's MsCheck: a check of SQL Server in a database model.
package com.intellij.database.model.mssql;

import com.intellij.database.model.basic.BasicCheck;

public interface MsCheck extends BasicCheck {
}
