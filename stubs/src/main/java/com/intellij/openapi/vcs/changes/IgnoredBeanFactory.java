// Stand-in for the IDE platform's IgnoredBeanFactory: makes entries of the version-control ignore list.
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.project.Project;

public final class IgnoredBeanFactory {
  private IgnoredBeanFactory() {
  }

  public static IgnoredFileBean ignoreFile(String path, Project project) {
    return new IgnoredFileBean(path);
  }
}
