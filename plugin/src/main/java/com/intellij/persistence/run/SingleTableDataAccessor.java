/*
 * Declares row-editing operations for tabular data that comes from a single table. One method maps
 * a column list to the table behind it, and the other three delete, update or insert rows in that
 * table. Each edit takes the table, the columns, the rows, a TabularDataHandler and an
 * ActionCallback, and may return a null Future.
 */
package com.intellij.persistence.run;

import com.intellij.openapi.util.ActionCallback;
import com.intellij.persistence.database.DatabaseTableLongInfo;

import java.util.List;
import java.util.concurrent.Future;

import org.jetbrains.annotations.Nullable;

public interface SingleTableDataAccessor extends TabularDataAccessor {
  /**
   * The result may be null, and callers pass this table to the edit methods below.
   */
  @Nullable
  DatabaseTableLongInfo detectTable(List<TabularDataHandler.Column> columns);

  @Nullable
  Future<?> deleteRows(DatabaseTableLongInfo table, List<TabularDataHandler.Column> columns, List<TabularDataHandler.Row> rows,
                       TabularDataHandler handler, ActionCallback callback);

  /**
   * Unlike delete and insert, an update also takes an index into the rows and a single value.
   */
  @Nullable
  Future<?> updateRows(DatabaseTableLongInfo table, List<TabularDataHandler.Column> columns, List<TabularDataHandler.Row> rows,
                       int indexInRows, Object value, TabularDataHandler handler, ActionCallback callback);

  @Nullable
  Future<?> insertRows(DatabaseTableLongInfo table, List<TabularDataHandler.Column> columns, List<TabularDataHandler.Row> values,
                       TabularDataHandler handler, ActionCallback callback);
}
