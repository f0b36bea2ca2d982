// Stand-in for the IDE platform's EDT: whether code runs on the Swing event thread.
package com.intellij.util.ui;

import javax.swing.SwingUtilities;

public final class EDT {
  private EDT() {
  }

  public static boolean isCurrentThreadEdt() {
    return SwingUtilities.isEventDispatchThread();
  }
}
