// Stand-in for the database plug-in's TabularDataAccessor: loads pages of a query result.
package com.intellij.persistence.run;

import com.intellij.openapi.util.ActionCallback;

import java.util.concurrent.Future;

public interface TabularDataAccessor {
  Future<?> loadData(String query, int start, boolean forward, TabularDataHandler handler, ActionCallback callback);
}
