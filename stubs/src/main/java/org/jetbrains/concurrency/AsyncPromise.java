// Stand-in for the IDE platform's AsyncPromise: a promise that is completed by hand.
package org.jetbrains.concurrency;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

public class AsyncPromise<T> implements Promise<T> {
  private final CompletableFuture<T> myFuture = new CompletableFuture<>();

  public void setResult(T result) {
    myFuture.complete(result);
  }

  public void setError(Throwable error) {
    myFuture.completeExceptionally(error);
  }

  @Override
  public Promise<T> done(Consumer<? super T> handler) {
    myFuture.thenAccept(handler);
    return this;
  }

  @Override
  public Promise<T> rejected(Consumer<? super Throwable> handler) {
    myFuture.exceptionally(t -> {
      handler.accept(t instanceof java.util.concurrent.CompletionException && t.getCause() != null ? t.getCause() : t);
      return null;
    });
    return this;
  }

  @Override
  public <R> Promise<R> thenAsync(Function<? super T, ? extends Promise<R>> next) {
    AsyncPromise<R> result = new AsyncPromise<>();
    done(t -> next.apply(t).done(result::setResult).rejected(result::setError));
    rejected(result::setError);
    return result;
  }
}
