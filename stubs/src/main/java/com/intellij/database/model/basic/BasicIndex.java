// Stand-in for the database plug-in's BasicIndex: an index of a table.
package com.intellij.database.model.basic;

import java.util.Set;

public interface BasicIndex extends BasicColumniation {
  default boolean isUnique() { return false; }

  default String getCondition() { return null; }

  /** Columns sorted descending. */
  default Set<String> getReverseColNames() { return Set.of(); }
}
