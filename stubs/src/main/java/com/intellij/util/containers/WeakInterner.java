// Stand-in for the IDE platform's WeakInterner: gives one shared instance per distinct value (the stand-in holds them strongly).
package com.intellij.util.containers;

import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class WeakInterner<T> {
  private final Map<T, T> myValues = new HashMap<>();

  public synchronized @NotNull T intern(@NotNull T value) {
    T stored = myValues.putIfAbsent(value, value);
    return stored == null ? value : stored;
  }

  public synchronized void clear() {
    myValues.clear();
  }

  public synchronized @NotNull Set<T> getValues() {
    return Collections.unmodifiableSet(new java.util.HashSet<>(myValues.keySet()));
  }
}
