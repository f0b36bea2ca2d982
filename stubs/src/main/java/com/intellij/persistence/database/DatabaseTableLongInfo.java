// Stand-in for the database plug-in's DatabaseTableLongInfo: a table with its columns and keys.
package com.intellij.persistence.database;

import java.util.List;

public interface DatabaseTableLongInfo extends DatabaseTableInfo {
  List<? extends DatabaseColumnInfo> getColumns();

  DatabaseTableKeyInfo getPrimaryKey();

  List<? extends DatabaseForeignKeyInfo> getForeignKeys();
}
