// Stand-in for the database plug-in's MsForeignKey: a foreign key of SQL Server in a database model.
package com.intellij.database.model.mssql;

import com.intellij.database.model.basic.BasicForeignKey;

public interface MsForeignKey extends BasicForeignKey {
}
