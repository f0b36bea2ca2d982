// Stand-in for the IDE platform's ModificationTracker: a counter that grows with each change of something.
package com.intellij.openapi.util;

@FunctionalInterface
public interface ModificationTracker {
  ModificationTracker NEVER_CHANGED = () -> 0;

  long getModificationCount();
}
