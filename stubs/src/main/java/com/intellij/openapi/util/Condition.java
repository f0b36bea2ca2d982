// Stand-in for the IDE platform's Condition: a test of one value.
package com.intellij.openapi.util;

public interface Condition<T> {
  boolean value(T t);
}
