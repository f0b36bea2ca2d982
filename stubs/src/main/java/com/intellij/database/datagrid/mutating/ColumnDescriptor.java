// Stand-in for the database plug-in's ColumnDescriptor: a result column's name and JDBC type.
package com.intellij.database.datagrid.mutating;

public interface ColumnDescriptor {
  String getName();

  int getType();
}
