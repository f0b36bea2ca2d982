// Stand-in for the database plug-in's RedshiftExternalTableColumn: a external table column of Redshift in a database model.
package com.intellij.database.model.redshift;

import com.intellij.database.model.basic.BasicTableColumn;

public interface RedshiftExternalTableColumn extends BasicTableColumn {
  default RedshiftTable getTable() { return getParent() instanceof RedshiftTable ? (RedshiftTable)getParent() : null; }
}
