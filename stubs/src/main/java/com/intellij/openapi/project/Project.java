// Stand-in for the IDE platform's Project: the open project, its folder and its services.
package com.intellij.openapi.project;

import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;

public interface Project extends UserDataHolder, com.intellij.openapi.components.ComponentManager {
  String getName();

  String getBasePath();

  default VirtualFile getBaseDir() {
    return null;
  }

  /** The .ipr file of a file-based project; the stand-in project has none. */
  default VirtualFile getProjectFile() {
    return null;
  }

  default boolean isDisposed() {
    return false;
  }

  default boolean isDefault() {
    return false;
  }

  default boolean isOpen() {
    return true;
  }

  default boolean isInitialized() {
    return true;
  }

  default String getLocationHash() {
    return getName();
  }

  default com.intellij.openapi.util.Condition<?> getDisposed() {
    return o -> isDisposed();
  }

  <T> T getService(Class<T> serviceClass);

  default com.intellij.util.messages.MessageBus getMessageBus() {
    return new com.intellij.util.messages.MessageBus();
  }

  default <T> T getComponent(Class<T> interfaceClass) {
    return getService(interfaceClass);
  }
}
