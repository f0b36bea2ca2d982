// Stand-in for the IDE platform's Computable: a supplier of a value.
package com.intellij.openapi.util;

@FunctionalInterface
public interface Computable<T> {
  T compute();

  /** Computes its value once, on the first call, and answers it from then on. */
  abstract class NotNullCachedComputable<T> implements Computable<T> {
    private T myValue;

    protected abstract @org.jetbrains.annotations.NotNull T internalCompute();

    @Override
    public final @org.jetbrains.annotations.NotNull T compute() {
      if (myValue == null) myValue = internalCompute();
      return myValue;
    }
  }
}
