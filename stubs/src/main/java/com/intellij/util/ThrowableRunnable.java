// Stand-in for the IDE platform's ThrowableRunnable: a task that may throw.
package com.intellij.util;

public interface ThrowableRunnable<T extends Throwable> {
  void run() throws T;
}
