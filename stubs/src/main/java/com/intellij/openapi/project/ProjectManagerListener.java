// Stand-in for the IDE platform's ProjectManagerListener: told when projects open and close (never, here).
package com.intellij.openapi.project;

import java.util.EventListener;

public interface ProjectManagerListener extends EventListener {
  default void projectOpened(Project project) {
  }

  default void projectClosing(Project project) {
  }

  default void projectClosed(Project project) {
  }
}
