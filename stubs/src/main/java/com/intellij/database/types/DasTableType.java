// Stand-in for the database plug-in's DasTableType: the row type of a query, its columns by position.
package com.intellij.database.types;

public interface DasTableType extends DasType {
  int getColumnCount();

  String getColumnName(int index);
}
