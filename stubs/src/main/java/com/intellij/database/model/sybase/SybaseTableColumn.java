// Stand-in for the database plug-in's SybaseTableColumn: a table column of Sybase in a database model.
package com.intellij.database.model.sybase;

import com.intellij.database.model.basic.BasicTableColumn;

public interface SybaseTableColumn extends BasicTableColumn {
  default SybaseTable getTable() { return getParent() instanceof SybaseTable ? (SybaseTable)getParent() : null; }
}
