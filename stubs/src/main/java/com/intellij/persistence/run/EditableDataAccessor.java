// Stand-in for the database plug-in's EditableDataAccessor: changes rows through the result set that showed them.
package com.intellij.persistence.run;

import com.intellij.openapi.util.ActionCallback;

import java.util.concurrent.Future;

public interface EditableDataAccessor extends TabularDataAccessor {
  boolean isEditable();

  void setEditable(boolean editable);

  Future<?> deleteData(String query, int[] rows, TabularDataHandler handler, ActionCallback callback);

  Future<?> updateData(String query, int rowNum, int colNum, Object value, TabularDataHandler handler, ActionCallback callback);

  Future<?> insertData(String query, int start, Object[] values, TabularDataHandler handler, ActionCallback callback);
}
