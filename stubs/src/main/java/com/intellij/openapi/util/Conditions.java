// Stand-in for the IDE platform's Conditions: common predicates and their combinations.
package com.intellij.openapi.util;

/**
 * Builds predicates as fresh lambdas; and and or short-circuit, so b is tested only when needed.
 */
public final class Conditions {
  private Conditions() {
  }

  public static <T> Condition<T> alwaysTrue() {
    return t -> true;
  }

  public static <T> Condition<T> alwaysFalse() {
    return t -> false;
  }

  public static <T> Condition<T> notNull() {
    return t -> t != null;
  }

  public static <T> Condition<T> instanceOf(Class<?> aClass) {
    return aClass::isInstance;
  }

  public static <T> Condition<T> instanceOf(Class<?>... classes) {
    return t -> {
      for (Class<?> c : classes) if (c.isInstance(t)) return true;
      return false;
    };
  }

  public static <T> Condition<T> is(T value) {
    return t -> java.util.Objects.equals(t, value);
  }

  public static <T> Condition<T> not(Condition<? super T> c) {
    return t -> !c.value(t);
  }

  public static <T> Condition<T> and(Condition<? super T> a, Condition<? super T> b) {
    return t -> a.value(t) && b.value(t);
  }

  public static <T> Condition<T> or(Condition<? super T> a, Condition<? super T> b) {
    return t -> a.value(t) || b.value(t);
  }
}
