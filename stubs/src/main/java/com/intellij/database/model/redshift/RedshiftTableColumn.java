// Stand-in for the database plug-in's RedshiftTableColumn: a table column of Redshift in a database model.
package com.intellij.database.model.redshift;

import com.intellij.database.model.basic.BasicTableColumn;

public interface RedshiftTableColumn extends BasicTableColumn {
  default String getEncoding() { return null; }

  default boolean isDistKey() { return false; }

  default int getSortKeyOrder() { return 0; }

  default RedshiftTable getTable() { return getParent() instanceof RedshiftTable ? (RedshiftTable)getParent() : null; }
}
