package com.intellij.database.datagrid.mutating;

import org.jetbrains.annotations.NotNull;

/**
 * One row's part of a data change: the query that changes it and how many rows the server reported.
 */
public class RowUpdateData {
  private final RowQueryData myQuery;
  private final int myUpdateCount;

  public RowUpdateData(@NotNull RowQueryData query, int updateCount) {
    myQuery = query;
    myUpdateCount = updateCount;
  }

  public @NotNull RowQueryData getQuery() {
    return myQuery;
  }

  public int getUpdateCount() {
    return myUpdateCount;
  }
}
