// Stand-in for the IDE platform's NotNullComputable: a supplier whose value is never null.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface NotNullComputable<T> extends Computable<T> {
  NotNullComputable<Boolean> TRUE = () -> Boolean.TRUE;

  @Override
  @NotNull T compute();
}
