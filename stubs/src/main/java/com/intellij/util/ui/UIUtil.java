// Stand-in for the IDE platform's UIUtil: UI helpers; icons here are blank.
package com.intellij.util.ui;

import javax.swing.Icon;

public final class UIUtil {
  private UIUtil() {
  }

  // Runs at once on the event thread, or waits for it there.
  public static void invokeAndWaitIfNeeded(Runnable runnable) {
    if (javax.swing.SwingUtilities.isEventDispatchThread()) {
      runnable.run();
      return;
    }
    try {
      javax.swing.SwingUtilities.invokeAndWait(runnable);
    }
    catch (InterruptedException | java.lang.reflect.InvocationTargetException e) {
      throw new RuntimeException(e);
    }
  }

  public static Icon getBalloonWarningIcon() {
    return EmptyIcon.create(16);
  }

  /** Runs the task now; the stand-in has no separate UI thread. */
  public static void invokeLaterIfNeeded(Runnable runnable) {
    runnable.run();
  }
}
