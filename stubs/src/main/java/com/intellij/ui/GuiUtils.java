// Stand-in for the IDE platform's GuiUtils: runs UI work; without an event thread here it runs at once.
package com.intellij.ui;

import com.intellij.openapi.application.ModalityState;

public final class GuiUtils {
  private GuiUtils() {
  }

  public static void invokeLaterIfNeeded(Runnable runnable, ModalityState modalityState) {
    runnable.run();
  }
}
