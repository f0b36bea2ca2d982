// Stand-in for the database plug-in's DatabaseColumnInfo: a table column of the old database model.
package com.intellij.persistence.database;

public interface DatabaseColumnInfo extends DatabaseTypedElementInfo {
  DatabaseTableLongInfo getTable();

  boolean isNullable();

  String getDefault();
}
