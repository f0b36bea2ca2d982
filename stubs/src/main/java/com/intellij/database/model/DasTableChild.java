// Stand-in for the database plug-in's DasTableChild: a column, key or index of a table.
package com.intellij.database.model;

public interface DasTableChild extends DasObject {
  DasTable getTable();
}
