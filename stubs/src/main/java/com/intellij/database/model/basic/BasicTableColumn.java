// Stand-in for the database plug-in's BasicTableColumn: a column of a table.
package com.intellij.database.model.basic;

import com.intellij.database.model.SequenceIdentity;

public interface BasicTableColumn extends BasicTableOrViewColumn {
  default BasicTable getTable() { return getParent() instanceof BasicTable ? (BasicTable)getParent() : null; }

  default boolean isAutoInc() { return false; }

  default boolean isComputed() { return false; }

  /** Start and increment of an identity column. */
  default SequenceIdentity getSequenceIdentity() { return null; }
}
