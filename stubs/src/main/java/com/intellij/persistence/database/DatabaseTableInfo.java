// Stand-in for the database plug-in's DatabaseTableInfo: a table of the old database model.
package com.intellij.persistence.database;

public interface DatabaseTableInfo extends DatabaseElementInfo {
  TableType getTableType();
}
