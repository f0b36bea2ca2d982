// Stand-in for the IDE platform's SlowOperations: marks code allowed to do slow work on the UI thread (nothing is checked here).
package com.intellij.util;

public final class SlowOperations {
  private SlowOperations() {
  }

  public static void allowSlowOperations(ThrowableRunnable<? extends RuntimeException> runnable) {
    runnable.run();
  }
}
