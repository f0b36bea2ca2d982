// Stand-in for the database plug-in's DatabaseTableKeyInfo: a key or index over columns of a table.
package com.intellij.persistence.database;

import java.util.List;

public interface DatabaseTableKeyInfo extends DatabaseNamedElementInfo {
  DatabaseTableLongInfo getTable();

  List<String> getColumnNames();

  boolean isUnique();

  default int getColumnCount() {
    return getColumnNames().size();
  }
}
