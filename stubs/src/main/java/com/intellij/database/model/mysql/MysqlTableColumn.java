// Stand-in for the database plug-in's MysqlTableColumn: a table column of MySQL in a database model.
package com.intellij.database.model.mysql;

import com.intellij.database.model.basic.BasicTableColumn;

public interface MysqlTableColumn extends BasicTableColumn {
  default MysqlTable getTable() { return getParent() instanceof MysqlTable ? (MysqlTable)getParent() : null; }
}
