// Stand-in for the IDE platform's AtomicNotNullLazyValue: a value computed once, on first use, by one thread.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

public abstract class AtomicNotNullLazyValue<T> {
  private volatile T myValue;

  protected abstract @NotNull T compute();

  public @NotNull T getValue() {
    T value = myValue;
    if (value == null) {
      synchronized (this) {
        value = myValue;
        if (value == null) {
          value = compute();
          myValue = value;
        }
      }
    }
    return value;
  }
}
