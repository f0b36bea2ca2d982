// Stand-in for the database plug-in's MsSourceAware: a source aware of SQL Server in a database model.
package com.intellij.database.model.mssql;

import com.intellij.database.model.basic.BasicSourceAware;

public interface MsSourceAware extends BasicSourceAware {
}
