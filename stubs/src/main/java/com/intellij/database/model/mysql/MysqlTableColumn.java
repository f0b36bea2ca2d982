// Stand-in for the database plug-in's MysqlTableColumn: a table column of MySQL in a database model.
package com.intellij.database.model.mysql;

import com.intellij.database.model.basic.BasicTableColumn;
import com.intellij.database.model.properties.MysqlColumnKind;

public interface MysqlTableColumn extends BasicTableColumn {
  default MysqlTable getTable() { return getParent() instanceof MysqlTable ? (MysqlTable)getParent() : null; }

  default String getCollation() { return null; }

  default String getOnUpdate() { return null; }

  default MysqlColumnKind getColumnKind() { return null; }
}
