// Stand-in for the database plug-in's BasicTableOrViewColumn: a column of a table or view.
package com.intellij.database.model.basic;

public interface BasicTableOrViewColumn extends BasicLikeColumn {
  /** The default expression (for a computed column: its expression). */
  default String getDefault() { return getDefaultExpression(); }
}
