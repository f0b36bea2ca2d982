// Stand-in for the IDE platform's ObjectUtils: null and cast helpers.
package com.intellij.util;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Consumer;

public final class ObjectUtils {
  /**
   * NULL is a bare Object in this stub, so its toString gives the default class-and-hash text,
   * where the platform's sentinel has a readable name.
   */
  public static final Object NULL = new Object();

  private ObjectUtils() {
  }

  @Contract("null, _ -> null")
  public static <T> @Nullable T tryCast(@Nullable Object obj, @NotNull Class<T> clazz) {
    return clazz.isInstance(obj) ? clazz.cast(obj) : null;
  }

  public static <T> @NotNull T notNull(@Nullable T value, @NotNull T defaultValue) {
    return value == null ? defaultValue : value;
  }

  public static <T> @NotNull T notNull(@Nullable T value, @NotNull com.intellij.openapi.util.NotNullFactory<? extends T> defaultValue) {
    return value != null ? value : defaultValue.create();
  }

  public static <T> @NotNull T notNull(@Nullable T value) {
    if (value == null) throw new NullPointerException();
    return value;
  }

  public static <T> @NotNull T assertNotNull(@Nullable T value) {
    return notNull(value);
  }

  @SafeVarargs
  public static <T> @Nullable T chooseNotNull(@Nullable T... values) {
    for (T v : values) if (v != null) return v;
    return null;
  }

  @SafeVarargs
  public static <T> @Nullable T coalesce(@Nullable T... values) {
    return chooseNotNull(values);
  }

  public static <T> @Nullable T nullizeByCondition(@Nullable T obj, @NotNull java.util.function.Predicate<? super T> condition) {
    return condition.test(obj) ? null : obj;
  }

  public static <T, V> @Nullable V doIfCast(@Nullable Object obj, @NotNull Class<T> clazz, @NotNull java.util.function.Function<? super T, ? extends V> convertor) {
    return clazz.isInstance(obj) ? convertor.apply(clazz.cast(obj)) : null;
  }

  public static <T> void consumeIfNotNull(@Nullable T obj, @NotNull Consumer<? super T> consumer) {
    if (obj != null) consumer.accept(obj);
  }


  public static <T> T chooseNotNull(T first, T second) {
    return first != null ? first : second;
  }
}
