// Stand-in for the IDE platform's Promises: makes promises that are already settled.
package org.jetbrains.concurrency;

public final class Promises {
  private Promises() {
  }

  public static <T> Promise<T> resolvedPromise(T result) {
    AsyncPromise<T> promise = new AsyncPromise<>();
    promise.setResult(result);
    return promise;
  }

  public static <T> Promise<T> rejectedPromise(String error) {
    AsyncPromise<T> promise = new AsyncPromise<>();
    promise.setError(new RuntimeException(error));
    return promise;
  }
}
