// Stand-in for the IDE platform's ModuleRootListener: told before and after the roots of modules change.
package com.intellij.openapi.roots;

import java.util.EventListener;

public interface ModuleRootListener extends EventListener {
  default void beforeRootsChange(ModuleRootEvent event) {
  }

  default void rootsChanged(ModuleRootEvent event) {
  }
}
