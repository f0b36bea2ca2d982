// Stand-in for the IDE platform's Application: runs actions under the platform's locks.
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;

public interface Application {
  void runWriteAction(@NotNull Runnable action);

  /** Runs the action at once on the caller's thread. */
  default void invokeLater(@NotNull Runnable action) {
    action.run();
  }
}
