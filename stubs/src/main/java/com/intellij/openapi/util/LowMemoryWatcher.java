// Stand-in for the IDE platform's LowMemoryWatcher: runs a listener when memory runs low.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

public final class LowMemoryWatcher {
  private LowMemoryWatcher() {
  }

  /** The stand-in host never reports low memory, so the listener is not kept. */
  public static void register(Runnable runnable, Disposable parentDisposable) {
  }
}
