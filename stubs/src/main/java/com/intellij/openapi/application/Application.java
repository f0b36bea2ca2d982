// Stand-in for the IDE platform's Application: runs actions under the platform's locks.
package com.intellij.openapi.application;

import org.jetbrains.annotations.NotNull;

public interface Application {
  void runWriteAction(@NotNull Runnable action);

  /** Runs the action on a shared pool of daemon threads. */
  default java.util.concurrent.Future<?> executeOnPooledThread(@NotNull Runnable action) {
    return java.util.concurrent.CompletableFuture.runAsync(action);
  }
}
