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

  public static <T> NonBlockingReadAction<T> nonBlocking(Callable<? extends T> task) {
    return new NonBlockingReadAction<>(task);
  }

  public static NonBlockingReadAction<Void> nonBlocking(Runnable task) {
    return new NonBlockingReadAction<>(() -> {
      task.run();
      return null;
    });
  }
}
