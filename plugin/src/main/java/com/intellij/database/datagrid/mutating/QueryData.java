/*
 * Wraps a collection of row updates so callers can iterate it, count its rows and total their
 * update counts. The collection is kept as passed in.
 */
package com.intellij.database.datagrid.mutating;

import java.util.Collection;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public class QueryData implements Iterable<RowUpdateData> {
  private final Collection<RowUpdateData> myData;

  public QueryData(@NotNull Collection<RowUpdateData> data) {
    myData = data;
  }

  @Override
  public Iterator<RowUpdateData> iterator() {
    return myData.iterator();
  }

  public int size() {
    return myData.size();
  }

  /**
   * Adds up each row's own update count, so the result can differ from size(). An empty collection
   * gives zero.
   */
  public int getUpdateCount() {
    return myData.stream().mapToInt(data -> data.getUpdateCount()).sum();
  }

  public @NotNull Collection<RowUpdateData> getUpdateData() {
    return myData;
  }
}
