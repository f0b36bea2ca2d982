// Stand-in for the IDE platform's Interner: hands out one shared instance for equal values.
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.HashMap;
import java.util.Map;

public class Interner<T> {
  private final Map<T, T> myValues = new HashMap<>();

  public static <T> Interner<T> createInterner() {
    return new Interner<>();
  }

  public static Interner<String> createStringInterner() {
    return new Interner<>();
  }

  public synchronized @NotNull T intern(@NotNull T value) {
    T existing = myValues.putIfAbsent(value, value);
    return existing != null ? existing : value;
  }

  public synchronized void clear() {
    myValues.clear();
  }
}
