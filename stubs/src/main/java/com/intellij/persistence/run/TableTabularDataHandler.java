// Stand-in for the database plug-in's TableTabularDataHandler: hands a loader's results to a result table on the UI thread.
package com.intellij.persistence.run;

import com.intellij.util.ui.UIUtil;

import java.util.List;

public final class TableTabularDataHandler {
  private TableTabularDataHandler() {
  }

  /** A handler that passes each call on to the given one on the UI thread. */
  public static TabularDataHandler createEDTSafeWrapper(TabularDataHandler handler) {
    return new TabularDataHandler() {
      @Override
      public int getPageSize() {
        return handler.getPageSize();
      }

      @Override
      public void setColumns(String query, Column[] columns, int firstRowNum) {
        UIUtil.invokeLaterIfNeeded(() -> handler.setColumns(query, columns, firstRowNum));
      }

      @Override
      public void addRows(List<Row> rows) {
        UIUtil.invokeLaterIfNeeded(() -> handler.addRows(rows));
      }

      @Override
      public void afterLastRowAdded(int total) {
        UIUtil.invokeLaterIfNeeded(() -> handler.afterLastRowAdded(total));
      }

      @Override
      public void rowDeleted(int rowNum) {
        UIUtil.invokeLaterIfNeeded(() -> handler.rowDeleted(rowNum));
      }

      @Override
      public void rowUpdated(Row row, int columnNum) {
        UIUtil.invokeLaterIfNeeded(() -> handler.rowUpdated(row, columnNum));
      }

      @Override
      public Object convertObject(Object value, Column column) {
        return handler.convertObject(value, column);
      }
    };
  }
}
