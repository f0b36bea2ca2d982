// Stand-in for the IDE platform's Condition: a predicate.
package com.intellij.openapi.util;

@FunctionalInterface
public interface Condition<T> {
  /** A condition that holds for everything. */
  @SuppressWarnings("rawtypes")
  Condition TRUE = t -> true;
  /** A condition that holds for nothing. */
  @SuppressWarnings("rawtypes")
  Condition FALSE = t -> false;

  boolean value(T t);
}
