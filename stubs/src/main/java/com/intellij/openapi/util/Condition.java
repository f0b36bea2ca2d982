// Stand-in for the IDE platform's Condition: a predicate.
package com.intellij.openapi.util;

@FunctionalInterface
public interface Condition<T> {
  boolean value(T t);

  /** A condition that always holds. */
  @SuppressWarnings("rawtypes")
  Condition TRUE = t -> true;
}
