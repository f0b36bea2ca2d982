// Stand-in for the IDE platform's ThrowableConvertor: turns one value into another and may throw.
package com.intellij.util;

@FunctionalInterface
public interface ThrowableConvertor<U, V, T extends Throwable> {
  V convert(U u) throws T;
}
