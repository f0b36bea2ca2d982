// Stand-in for the IDE platform's UIUtil: UI helpers; icons here are blank.
package com.intellij.util.ui;

import javax.swing.Icon;

public final class UIUtil {
  private UIUtil() {
  }

  public static Icon getBalloonWarningIcon() {
    return EmptyIcon.create(16);
  }

  /** Runs the task now; the stand-in has no separate UI thread. */
  public static void invokeLaterIfNeeded(Runnable runnable) {
    runnable.run();
  }
}
