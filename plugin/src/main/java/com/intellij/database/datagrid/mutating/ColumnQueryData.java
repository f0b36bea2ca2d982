package com.intellij.database.datagrid.mutating;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A column of a changed row and the value the query binds for it.
 */
public class ColumnQueryData {
  private final String myColumnName;
  private final Object myValue;

  public ColumnQueryData(@NotNull String columnName, @Nullable Object value) {
    myColumnName = columnName;
    myValue = value;
  }

  public @NotNull String getColumnName() {
    return myColumnName;
  }

  public @Nullable Object getValue() {
    return myValue;
  }
}
