// Stand-in for the IDE platform's TimeoutCachedValue: a computed value kept for a while, then computed again.
package com.intellij.openapi.util;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public class TimeoutCachedValue<T> {
  private final long myTimeoutNanos;
  private final Supplier<? extends T> mySupplier;
  private T myValue;
  private long myComputedAt;

  public TimeoutCachedValue(long timeout, TimeUnit timeUnit, Supplier<? extends T> supplier) {
    myTimeoutNanos = timeUnit.toNanos(timeout);
    mySupplier = supplier;
  }

  public synchronized T get() {
    if (myValue == null || System.nanoTime() - myComputedAt > myTimeoutNanos) {
      myValue = mySupplier.get();
      myComputedAt = System.nanoTime();
    }
    return myValue;
  }
}
