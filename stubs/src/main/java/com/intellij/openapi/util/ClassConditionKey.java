// Stand-in for the IDE platform's ClassConditionKey: a typed key that tests whether an object is of its class.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

public final class ClassConditionKey<T> {
  private final Class<T> myClass;

  private ClassConditionKey(@NotNull Class<T> aClass) {
    myClass = aClass;
  }

  public static <T> @NotNull ClassConditionKey<T> create(@NotNull Class<T> aClass) {
    return new ClassConditionKey<>(aClass);
  }

  public boolean isInstance(Object o) {
    return myClass.isInstance(o);
  }
}
