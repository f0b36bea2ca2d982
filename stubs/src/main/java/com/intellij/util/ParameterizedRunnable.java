// Stand-in for the IDE platform's ParameterizedRunnable: a task that takes one value.
package com.intellij.util;

public interface ParameterizedRunnable<T> {
  void run(T parameter);
}
