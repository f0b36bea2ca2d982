// Stand-in for the database plug-in's Db2TableColumn: a table column of DB2 in a database model.
package com.intellij.database.model.db2;

import com.intellij.database.model.basic.BasicTableColumn;

public interface Db2TableColumn extends BasicTableColumn {
  default Db2Table getTable() { return getParent() instanceof Db2Table ? (Db2Table)getParent() : null; }
}
