// Stand-in for the database plug-in's H2TableColumn: a table column of H2 in a database model.
package com.intellij.database.model.h2;

import com.intellij.database.model.basic.BasicTableColumn;

public interface H2TableColumn extends BasicTableColumn {
  default H2Table getTable() { return getParent() instanceof H2Table ? (H2Table)getParent() : null; }
}
