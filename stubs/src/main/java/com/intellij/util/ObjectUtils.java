// Stand-in for the IDE platform's ObjectUtils: null-safe choices between values.
package com.intellij.util;

public final class ObjectUtils {
  private ObjectUtils() {
  }

  public static <T> T notNull(T value, T defaultValue) {
    return value == null ? defaultValue : value;
  }

  public static <T> T notNull(T value) {
    if (value == null) throw new NullPointerException();
    return value;
  }

  @SafeVarargs
  public static <T> T coalesce(T... values) {
    for (T v : values) if (v != null) return v;
    return null;
  }

  public static <T> T chooseNotNull(T first, T second) {
    return first != null ? first : second;
  }

  public static <T> T tryCast(Object object, Class<T> clazz) {
    return clazz.isInstance(object) ? clazz.cast(object) : null;
  }

  public static <T> T assertNotNull(T value) {
    if (value == null) throw new AssertionError("null");
    return value;
  }
}
