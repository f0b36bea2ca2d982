// Stand-in for the database plug-in's BasicTableColumn: a column of a table.
package com.intellij.database.model.basic;

public interface BasicTableColumn extends BasicTableOrViewColumn {
  default BasicTable getTable() { return getParent() instanceof BasicTable ? (BasicTable)getParent() : null; }

  default boolean isAutoInc() { return false; }

  default boolean isComputed() { return false; }
}
