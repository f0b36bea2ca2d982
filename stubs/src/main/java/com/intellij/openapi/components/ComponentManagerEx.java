// Stand-in for the IDE platform's ComponentManagerEx: a component manager that also hands out services to coroutines.
package com.intellij.openapi.components;

public interface ComponentManagerEx extends ComponentManager {
  /** The service of the class; the stand-in has none ready, so null. */
  default <T> T getServiceAsync(Class<T> serviceClass) {
    return null;
  }
}
