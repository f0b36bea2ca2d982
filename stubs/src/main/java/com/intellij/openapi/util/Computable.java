// Stand-in for the IDE platform's Computable: a supplier of a value.
package com.intellij.openapi.util;

@FunctionalInterface
public interface Computable<T> {
  T compute();
}
