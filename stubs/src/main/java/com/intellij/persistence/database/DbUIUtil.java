// Stand-in for the database plug-in's DbUIUtil: finishes a callback as done or rejected.
package com.intellij.persistence.database;

import com.intellij.openapi.util.ActionCallback;

public final class DbUIUtil {
  private DbUIUtil() {
  }

  public static void setActionCallbackDone(ActionCallback callback, boolean done) {
    if (done) callback.setDone();
    else callback.setRejected();
  }
}
