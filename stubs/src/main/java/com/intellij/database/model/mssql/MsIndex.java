// Stand-in for the database plug-in's MsIndex: a index of SQL Server in a database model.
package com.intellij.database.model.mssql;

import com.intellij.database.model.basic.BasicIndex;

public interface MsIndex extends BasicIndex {
  default boolean isClustering() { return false; }
}
