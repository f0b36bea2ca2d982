// Stand-in for the IDE platform's ReadAction: runs a computation under the read lock (here: at once).
package com.intellij.openapi.application;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

public final class ReadAction {
  private ReadAction() {
  }

  public static <T> T compute(Supplier<T> computation) {
    return computation.get();
  }

  /** Runs the computation at once (the stand-in keeps no read lock to wait for). */
  public static <T, E extends Throwable> T computeBlocking(com.intellij.openapi.util.ThrowableComputable<T, E> computation) throws E {
    return computation.compute();
  }

  public static <E extends Throwable> void run(com.intellij.util.ThrowableRunnable<E> action) throws E {
    action.run();
  }

  public static <T> NonBlockingReadAction<T> nonBlocking(java.util.concurrent.Callable<? extends T> task) {
    return new NonBlockingReadAction<>(task);
  }

  public static NonBlockingReadAction<Void> nonBlocking(Runnable task) {
    return new NonBlockingReadAction<>(() -> {
      task.run();
      return null;
    });
  }
}
