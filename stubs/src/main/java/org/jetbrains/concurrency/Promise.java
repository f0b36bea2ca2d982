// Stand-in for the IDE platform's Promise: a result that arrives later, with callbacks for success and failure.
package org.jetbrains.concurrency;

import java.util.function.Consumer;
import java.util.function.Function;

public interface Promise<T> {
  Promise<T> done(Consumer<? super T> handler);

  Promise<T> rejected(Consumer<? super Throwable> handler);

  <R> Promise<R> thenAsync(Function<? super T, ? extends Promise<R>> next);

  /** Runs the handler with the result once it arrives. */
  default Promise<T> onSuccess(Consumer<? super T> handler) {
    return done(handler);
  }
}
