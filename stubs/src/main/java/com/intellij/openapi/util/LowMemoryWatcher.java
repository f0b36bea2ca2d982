// Stand-in for the IDE platform's LowMemoryWatcher: runs a task when memory runs low (never reported here).
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

public final class LowMemoryWatcher {
  private final Runnable myRunnable;

  private LowMemoryWatcher(Runnable runnable) {
    myRunnable = runnable;
  }

  public static LowMemoryWatcher register(Runnable runnable) {
    return new LowMemoryWatcher(runnable);
  }

  /** Registered until the disposable ends. */
  public static void register(Runnable runnable, Disposable parentDisposable) {
  }

  public void stop() {
  }
}
