// Stand-in for the IDE platform's WriteAction: runs code under the write lock (here: just runs it).
package com.intellij.openapi.application;

import com.intellij.util.ThrowableRunnable;
import com.intellij.openapi.util.ThrowableComputable;

public final class WriteAction {
  private WriteAction() {
  }

  public static <E extends Throwable> void run(ThrowableRunnable<E> action) throws E {
    action.run();
  }

  /** Runs the action under the write lock on the UI thread and waits; here it just runs. */
  public static <E extends Throwable> void runAndWait(ThrowableRunnable<E> action) throws E {
    action.run();
  }

  public static <T, E extends Throwable> T compute(com.intellij.openapi.util.ThrowableComputable<T, E> action) throws E {
    return action.compute();
  }
}
