// Stand-in for the database plug-in's DatabaseTableFieldData: a column as a data source stores it.
package com.intellij.javaee.dataSource;

public interface DatabaseTableFieldData {
  String getName();

  DatabaseTableData getTable();
}
