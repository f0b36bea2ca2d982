package com.intellij.database.datagrid.mutating;

/**
 * One row's part of a data change: how many rows the server reported changed.
 */
public class RowUpdateData {
  private final int myUpdateCount;

  public RowUpdateData(int updateCount) {
    myUpdateCount = updateCount;
  }

  public int getUpdateCount() {
    return myUpdateCount;
  }
}
