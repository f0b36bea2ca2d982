/*
 * Holds one row's column data together with the SQL text, an offsets array and an escaping index,
 * and lets callers iterate over the columns. The two shorter constructors delegate to the full
 * one. The four-argument form uses an escaping index of zero. The column-and-row form also uses an
 * empty offsets array and the literal SQL text "test".
 */
package com.intellij.database.datagrid.mutating;

import com.intellij.database.datagrid.DataConsumer;
import com.intellij.util.ArrayUtil;

import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RowQueryData implements Iterable<ColumnQueryData> {
  private final List<ColumnQueryData> myInfos;
  private final DataConsumer.Row myRow;
  private final String mySql;
  private final int myEscapingIndex;
  /**
   * The array is stored and returned by reference, so a change made through getOffsets() is seen
   * by every holder of this object.
   */
  private final int[] myOffsets;

  public RowQueryData(@NotNull List<ColumnQueryData> infos, @NotNull int[] offsets, @NotNull DataConsumer.Row row, @NotNull String sql) {
    this(infos, offsets, row, sql, 0);
  }

  public RowQueryData(@NotNull List<ColumnQueryData> infos,
                      @NotNull int[] offsets,
                      @NotNull DataConsumer.Row row,
                      @NotNull String sql,
                      int escapingIndex) {
    myInfos = infos;
    myOffsets = offsets;
    myRow = row;
    mySql = sql;
    myEscapingIndex = escapingIndex;
  }

  /**
   * Needs only columns and a row; the offsets are empty, so any caller reading getOffsets() gets a
   * zero-length array.
   */
  public RowQueryData(@NotNull List<ColumnQueryData> infos, @NotNull DataConsumer.Row row) {
    this(infos, ArrayUtil.EMPTY_INT_ARRAY, row, "test");
  }

  public @NotNull String getSql() {
    return mySql;
  }

  public @NotNull DataConsumer.Row getRow() {
    return myRow;
  }

  public @NotNull int[] getOffsets() {
    return myOffsets;
  }

  /**
   * Counts column entries only, not offsets, so it can differ from getOffsets().length.
   */
  public int size() {
    return myInfos.size();
  }

  public int getEscapingIndex() {
    return myEscapingIndex;
  }

  public @NotNull List<ColumnQueryData> getColumnsData() {
    return myInfos;
  }

  @Override
  public Iterator<ColumnQueryData> iterator() {
    return myInfos.iterator();
  }
}
