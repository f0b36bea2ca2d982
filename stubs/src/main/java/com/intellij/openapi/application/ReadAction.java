// Stand-in for the IDE platform's ReadAction: runs a computation under the read lock (here: at once).
package com.intellij.openapi.application;

import java.util.function.Supplier;

public final class ReadAction {
  private ReadAction() {
  }

  public static <T> T compute(Supplier<T> computation) {
    return computation.get();
  }

  public static <E extends Throwable> void run(com.intellij.util.ThrowableRunnable<E> action) throws E {
    action.run();
  }

  public static <T> NonBlockingReadAction<T> nonBlocking(java.util.concurrent.Callable<? extends T> task) {
    return new NonBlockingReadAction<>(task);
  }
}
