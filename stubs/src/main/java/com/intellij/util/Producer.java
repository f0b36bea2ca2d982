// Stand-in for the IDE platform's Producer: supplies a value.
package com.intellij.util;

@FunctionalInterface
public interface Producer<T> extends java.util.function.Supplier<T> {
  T produce();

  @Override
  default T get() {
    return produce();
  }
}
