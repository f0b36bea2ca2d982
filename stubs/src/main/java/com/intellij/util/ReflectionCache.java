// Stand-in for the IDE platform's ReflectionCache: cached class-instance checks.
package com.intellij.util;

public final class ReflectionCache {
  public static boolean isInstance(Object instance, Class<?> aClass) {
    return aClass.isInstance(instance);
  }
}
