// Stand-in for the database plug-in's DerbyTableColumn: a table column of Derby in a database model.
package com.intellij.database.model.derby;

import com.intellij.database.model.basic.BasicTableColumn;

public interface DerbyTableColumn extends BasicTableColumn {
  default DerbyTable getTable() { return getParent() instanceof DerbyTable ? (DerbyTable)getParent() : null; }
}
