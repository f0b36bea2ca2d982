// Stand-in for the IDE platform's ProjectManagerListener: told when projects open and close.
package com.intellij.openapi.project;

public interface ProjectManagerListener {
  default void projectOpened(Project project) {
  }

  default void projectClosed(Project project) {
  }
}
