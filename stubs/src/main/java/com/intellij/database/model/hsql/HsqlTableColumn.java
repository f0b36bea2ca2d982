// Stand-in for the database plug-in's HsqlTableColumn: a table column of HSQLDB in a database model.
package com.intellij.database.model.hsql;

import com.intellij.database.model.basic.BasicTableColumn;

public interface HsqlTableColumn extends BasicTableColumn {
  default HsqlTable getTable() { return getParent() instanceof HsqlTable ? (HsqlTable)getParent() : null; }
}
