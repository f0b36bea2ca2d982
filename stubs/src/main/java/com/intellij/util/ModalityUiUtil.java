// Stand-in for the IDE platform's ModalityUiUtil: runs work on the user interface thread, now if already there.
package com.intellij.util;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;

public final class ModalityUiUtil {
  public static void invokeLaterIfNeeded(ModalityState modalityState, Runnable runnable) {
    if (ApplicationManager.getApplication().isDispatchThread()) {
      runnable.run();
    }
    else {
      ApplicationManager.getApplication().invokeLater(runnable, modalityState);
    }
  }
}
