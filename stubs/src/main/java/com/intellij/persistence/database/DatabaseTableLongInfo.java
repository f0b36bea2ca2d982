// Stand-in for the database plug-in's DatabaseTableLongInfo: a table with its columns and keys.
package com.intellij.persistence.database;

import java.util.List;

public interface DatabaseTableLongInfo extends DatabaseTableInfo {
  List<? extends DatabaseColumnInfo> getColumns();

  DatabaseTableKeyInfo getPrimaryKey();

  /** The data source the table belongs to, where it knows one. */
  default Object getDataSource() {
    return null;
  }

  List<? extends DatabaseForeignKeyInfo> getForeignKeys();
}
