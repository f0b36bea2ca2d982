// Stand-in for the database plug-in's MysqlTable: a table of MySQL in a database model.
package com.intellij.database.model.mysql;

import com.intellij.database.model.basic.BasicTable;

public interface MysqlTable extends BasicTable {
  default String getEngine() { return null; }

  default String getCollation() { return null; }

  default MysqlSchema getSchema() { return getParent() instanceof MysqlSchema ? (MysqlSchema)getParent() : null; }
}
