// Stand-in for the IDE platform's NullableComputable: a supplier whose value may be null.
package com.intellij.openapi.util;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface NullableComputable<T> extends Computable<T> {
  @Override
  @Nullable T compute();
}
