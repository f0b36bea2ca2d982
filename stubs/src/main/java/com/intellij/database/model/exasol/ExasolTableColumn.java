// Stand-in for the database plug-in's ExasolTableColumn: a table column of Exasol in a database model.
package com.intellij.database.model.exasol;

import com.intellij.database.model.basic.BasicTableColumn;

public interface ExasolTableColumn extends BasicTableColumn {
  default ExasolTable getTable() { return getParent() instanceof ExasolTable ? (ExasolTable)getParent() : null; }
}
