// Stand-in for the IDE platform's project helpers: a project's settings store, taken from its base
// directory (directory-based when it holds a .idea folder).
package com.intellij.project;

import com.intellij.openapi.components.impl.stores.IProjectStore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Files;
import java.nio.file.Path;

public final class ProjectKt {
  private ProjectKt() {
  }

  public static IProjectStore getStateStore(Project project) {
    VirtualFile baseDir = project.getBaseDir();
    Path base = Path.of(baseDir == null ? "" : baseDir.getPath());
    return new IProjectStore() {
      @Override
      public Path getProjectBasePath() {
        return base;
      }

      @Override
      public Path getDirectoryStorePath() {
        return base.resolve(".idea");
      }
    };
  }

  public static boolean isDirectoryBased(Project project) {
    return Files.isDirectory(getStateStore(project).getDirectoryStorePath());
  }
}
