// Stand-in for the IDE platform's RecursionGuard: runs a computation unless it is already running for the same key on this thread.
package com.intellij.openapi.util;

import java.util.HashSet;
import java.util.Set;

public final class RecursionGuard {
  private final ThreadLocal<Set<Object>> myActive = ThreadLocal.withInitial(HashSet::new);

  RecursionGuard() {
  }

  public <T> T doPreventingRecursion(Object key, boolean memoize, Computable<T> computation) {
    if (!myActive.get().add(key)) return null;
    try {
      return computation.compute();
    }
    finally {
      myActive.get().remove(key);
    }
  }
}
