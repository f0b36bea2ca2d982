// Stand-in for the database plug-in's MsKey: a key of SQL Server in a database model.
package com.intellij.database.model.mssql;

import com.intellij.database.model.basic.BasicKey;

public interface MsKey extends BasicKey {
  default boolean isClustering() { return false; }
}
