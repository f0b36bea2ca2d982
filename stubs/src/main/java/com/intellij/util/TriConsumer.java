// Stand-in for the IDE platform's TriConsumer: takes three values.
package com.intellij.util;

@FunctionalInterface
public interface TriConsumer<A, B, C> {
  void accept(A a, B b, C c);
}
