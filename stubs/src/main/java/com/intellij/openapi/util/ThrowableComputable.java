// Stand-in for the IDE platform's ThrowableComputable: computes a value and may throw.
package com.intellij.openapi.util;

public interface ThrowableComputable<T, E extends Throwable> {
  T compute() throws E;
}
