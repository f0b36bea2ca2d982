// Stand-in for the IDE platform's ProjectComponent: an old-style per-project component told when its project opens and closes.
package com.intellij.openapi.components;

public interface ProjectComponent {
  default void projectOpened() {
  }

  default void projectClosed() {
  }

  default void initComponent() {
  }

  default void disposeComponent() {
  }

  default String getComponentName() {
    return getClass().getName();
  }
}
