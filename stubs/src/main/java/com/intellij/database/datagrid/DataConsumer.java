// Stand-in for the database plug-in's DataConsumer: receives rows of a result set.
package com.intellij.database.datagrid;

public interface DataConsumer {
  final class Row {
    public final int rowNum;
    public final Object[] values;

    public Row(int rowNum, Object[] values) {
      this.rowNum = rowNum;
      this.values = values;
    }
  }
}
