// Stand-in for the IDE platform's NotNullLazyValue: a value computed once, on first use.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

import java.util.function.Supplier;

public abstract class NotNullLazyValue<T> {
  private T myValue;

  protected abstract @NotNull T compute();

  public synchronized @NotNull T getValue() {
    // Always cached here; the platform caches the value only when a stack stamp allows caching.
    if (myValue == null) myValue = compute();
    return myValue;
  }

  public static <T> @NotNull NotNullLazyValue<T> createValue(@NotNull Supplier<? extends T> supplier) {
    return lazy(supplier);
  }

  public static <T> @NotNull NotNullLazyValue<T> lazy(@NotNull Supplier<? extends T> supplier) {
    return new NotNullLazyValue<T>() {
      @Override
      protected @NotNull T compute() {
        return supplier.get();
      }
    };
  }
}
