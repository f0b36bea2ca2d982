// Stand-in for the IDE platform's Application: runs work on the UI thread (here: at once) and holds
// application services (none are registered here).
package com.intellij.openapi.application;

public interface Application {
  default void invokeAndWait(Runnable runnable) {
    runnable.run();
  }

  default <T> T getService(Class<T> serviceClass) {
    return null;
  }
}
