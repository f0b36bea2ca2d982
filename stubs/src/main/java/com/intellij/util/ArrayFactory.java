// Stand-in for the IDE platform's ArrayFactory: makes typed arrays of a given size.
package com.intellij.util;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface ArrayFactory<T> {
  T @NotNull [] create(int count);
}
