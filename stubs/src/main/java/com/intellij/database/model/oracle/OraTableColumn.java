// Stand-in for the database plug-in's OraTableColumn: a table column of Oracle in a database model.
package com.intellij.database.model.oracle;

import com.intellij.database.model.basic.BasicTableColumn;

public interface OraTableColumn extends BasicTableColumn {
  default boolean isDefaultOnNull() { return false; }

  default OraTable getTable() { return getParent() instanceof OraTable ? (OraTable)getParent() : null; }
}
