// Stand-in for the IDE platform's DataManager: the data context of a UI component: what it and the components around it give as
// DataProviders (no component: empty).
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;

import java.awt.Component;

public class DataManager {
  private static final DataManager INSTANCE = new DataManager();

  public static DataManager getInstance() {
    return INSTANCE;
  }

  public DataContext getDataContext(Component component) {
    return dataId -> {
      for (Component at = component; at != null; at = at.getParent()) {
        Object data = at instanceof com.intellij.openapi.actionSystem.DataProvider provider ? provider.getData(dataId) : null;
        if (data != null) return data;
      }
      return null;
    };
  }

  /** The data context of the focused component (empty here). */
  public DataContext getDataContext() {
    return getDataContext(null);
  }

  /** A value saved into the data context under the key; nothing is saved here. */
  public <T> T loadFromDataContext(DataContext dataContext, com.intellij.openapi.util.Key<T> dataKey) {
    return null;
  }

  /** The data context of the focused component, once known; here at once, with no data. */
  public org.jetbrains.concurrency.Promise<DataContext> getDataContextFromFocusAsync() {
    return org.jetbrains.concurrency.Promises.resolvedPromise(getDataContext(null));
  }

  /** The data context of the focused component, as a result callers wait on; here done at once, with no data. */
  public com.intellij.openapi.util.AsyncResult<DataContext> getDataContextFromFocus() {
    return com.intellij.openapi.util.AsyncResult.done(getDataContext(null));
  }
}
