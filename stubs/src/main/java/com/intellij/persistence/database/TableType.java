// Stand-in for the database plug-in's TableType: what kind of table-like object a table entry is.
package com.intellij.persistence.database;

public enum TableType {
  TABLE, VIEW, SYSTEM_TABLE, SEQUENCE, INDEX, SYSTEM_INDEX
}
