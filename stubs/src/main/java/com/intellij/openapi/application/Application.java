// Stand-in for the IDE platform's Application: runs work on pooled threads.
package com.intellij.openapi.application;

import java.util.concurrent.Future;

public interface Application {
  Future<?> executeOnPooledThread(Runnable action);
}
