// Stand-in for the IDE platform's NotNullFactory: makes a value that is never null.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface NotNullFactory<T> {
  @NotNull T create();
}
