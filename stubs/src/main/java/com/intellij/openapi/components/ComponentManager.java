// Stand-in for the IDE platform's ComponentManager: the application or a project, as holders of components.
package com.intellij.openapi.components;

public interface ComponentManager extends com.intellij.openapi.Disposable {
  @Override
  default void dispose() {
  }
}
