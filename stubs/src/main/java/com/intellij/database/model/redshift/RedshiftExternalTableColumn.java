// Stand-in for the database plug-in's RedshiftExternalTableColumn: a external table column of Redshift in a database model.
package com.intellij.database.model.redshift;

import com.intellij.database.model.basic.BasicTableColumn;

public interface RedshiftExternalTableColumn extends BasicTableColumn {
  default int getPartitionKeyOrder() { return 0; }

  default RedshiftExternalTable getTable() { return getParent() instanceof RedshiftExternalTable ? (RedshiftExternalTable)getParent() : null; }
}
