// Stand-in for the database plug-in's TableType: what kind of table-like object a table entry is.
package com.intellij.persistence.database;

public enum TableType {
  TABLE("Table"), VIEW("View"), SYSTEM_TABLE("System Table"), SEQUENCE("Sequence"), INDEX("Index"), SYSTEM_INDEX("System Index");

  private final String myTitle;

  TableType(String title) {
    myTitle = title;
  }

  public String getTitle() {
    return myTitle;
  }
}
