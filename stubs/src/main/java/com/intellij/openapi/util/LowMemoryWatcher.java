// Stand-in for the IDE platform's LowMemoryWatcher: runs a callback when memory runs low (never reported here).
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;

public final class LowMemoryWatcher {
  private LowMemoryWatcher() {
  }

  public static void register(@NotNull Runnable runnable, @NotNull Disposable parentDisposable) {
  }
}
