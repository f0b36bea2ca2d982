// Stand-in for the IDE platform's SlowOperations: marks code allowed to do slow work on the UI thread.
package com.intellij.util;

public final class SlowOperations {
  private SlowOperations() {
  }

  public static <E extends Throwable> void allowSlowOperations(ThrowableRunnable<E> runnable) throws E {
    runnable.run();
  }
}
