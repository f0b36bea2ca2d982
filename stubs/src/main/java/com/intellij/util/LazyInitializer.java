// Stand-in for the IDE platform's LazyInitializer: values computed once, on first use.
package com.intellij.util;

import java.util.function.Supplier;

public final class LazyInitializer {
  private LazyInitializer() {
  }

  public static <T> LazyValue<T> create(Supplier<? extends T> initializer) {
    return new LazyValue<>(initializer);
  }

  public static class LazyValue<T> implements Supplier<T> {
    private Supplier<? extends T> myInitializer;
    private T myValue;

    protected LazyValue(Supplier<? extends T> initializer) {
      myInitializer = initializer;
    }

    @Override
    public synchronized T get() {
      if (myInitializer != null) {
        myValue = myInitializer.get();
        myInitializer = null;
      }
      return myValue;
    }

    public synchronized boolean isInitialized() {
      return myInitializer == null;
    }
  }
}
