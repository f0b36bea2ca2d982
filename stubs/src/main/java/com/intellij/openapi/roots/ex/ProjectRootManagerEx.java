// Stand-in for the IDE platform's ProjectRootManagerEx: fires a roots change around an action (here: just runs it).
package com.intellij.openapi.roots.ex;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import org.jetbrains.annotations.NotNull;

public class ProjectRootManagerEx extends ProjectRootManager {
  protected ProjectRootManagerEx(@NotNull Project project) {
    super(project);
  }

  public static @NotNull ProjectRootManagerEx getInstanceEx(@NotNull Project project) {
    return (ProjectRootManagerEx)getInstance(project);
  }

  public void makeRootsChange(@NotNull Runnable runnable, boolean fileTypes, boolean fireEvents) {
    runnable.run();
  }
}
