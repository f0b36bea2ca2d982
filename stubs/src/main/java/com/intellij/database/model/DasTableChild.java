// Stand-in for the database plug-in's DasTableChild: a column, key or index of a table.
package com.intellij.database.model;

public interface DasTableChild extends DasObject {
  DasTable getTable();

  /** The names of the columns a key or index covers; none for a column. */
  default java.util.List<String> getColumnNames() { return java.util.List.of(); }
}
