// Stand-in for the IDE platform's NullableLazyKey: a key whose value is computed once from the holder on first read (and may be null).
package com.intellij.openapi.util;

import com.intellij.util.NullableFunction;
import org.jetbrains.annotations.NotNull;

public final class NullableLazyKey<T, H extends UserDataHolder> extends Key<T> {
  private static final Object NULL = new Object();
  private final NullableFunction<? super H, ? extends T> myFunction;
  private final Key<Object> myCache;

  private NullableLazyKey(@NotNull String name, @NotNull NullableFunction<? super H, ? extends T> function) {
    super(name);
    myFunction = function;
    myCache = Key.create(name);
  }

  public static <T, H extends UserDataHolder> NullableLazyKey<T, H> create(@NotNull String name, @NotNull NullableFunction<? super H, ? extends T> function) {
    return new NullableLazyKey<>(name, function);
  }

  @SuppressWarnings("unchecked")
  public T getValue(H holder) {
    Object value = holder.getUserData(myCache);
    if (value == null) {
      T computed = myFunction.fun(holder);
      holder.putUserData(myCache, computed == null ? NULL : computed);
      return computed;
    }
    return value == NULL ? null : (T)value;
  }
}
