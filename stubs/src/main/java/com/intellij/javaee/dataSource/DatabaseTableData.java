// Stand-in for the database plug-in's DatabaseTableData: a table as a data source stores it.
package com.intellij.javaee.dataSource;

import com.intellij.persistence.database.DatabaseTableInfo;

public interface DatabaseTableData extends com.intellij.persistence.database.DatabaseTableLongInfo {
  DataSource getDataSource();
}
