// Stand-in for the IDE platform's DataSink: where a component puts the data it offers.
package com.intellij.openapi.actionSystem;

import java.util.function.Supplier;

public interface DataSink {
  <T> void set(DataKey<T> key, T data);

  <T> void lazy(DataKey<T> key, Supplier<? extends T> data);

  default <T> void put(DataKey<T> key, T data) {
    set(key, data);
  }
}
