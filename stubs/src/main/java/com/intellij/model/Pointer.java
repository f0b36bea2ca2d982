// Stand-in for the IDE platform's Pointer: a way to get an object again later (null once it is gone).
package com.intellij.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Function;

public interface Pointer<T> {
  @Nullable T dereference();

  static <T> @NotNull Pointer<T> hardPointer(@NotNull T value) {
    return () -> value;
  }

  /** A pointer that rebuilds its object from what the underlying pointer gives. */
  static <T, U> @NotNull Pointer<T> delegatingPointer(@NotNull Pointer<? extends U> underlyingPointer, @NotNull Object key,
                                                     @NotNull Function<? super U, ? extends T> restoration) {
    return () -> {
      U underlying = underlyingPointer.dereference();
      return underlying == null ? null : restoration.apply(underlying);
    };
  }
}
