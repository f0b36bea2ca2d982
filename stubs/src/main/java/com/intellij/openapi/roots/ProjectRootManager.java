// Stand-in for the IDE platform's ProjectRootManager: the roots of a project and their index. The project has one
// content root, its base folder (the folder the host opened); it has no modules, so no source roots.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class ProjectRootManager {
  private static final java.util.Map<Project, ProjectRootManager> ourManagers =
    java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
  private final Project myProject;
  private final ProjectFileIndex myFileIndex;

  protected ProjectRootManager(@NotNull Project project) {
    myProject = project;
    myFileIndex = new ProjectFileIndex(this);
  }

  public static @NotNull ProjectRootManager getInstance(@NotNull Project project) {
    return ourManagers.computeIfAbsent(project, com.intellij.workspaceModel.ide.impl.legacyBridge.project.ProjectRootManagerBridge::new);
  }

  /** The source roots of the project's content; the stand-in project has no modules, so none. */
  public com.intellij.openapi.vfs.VirtualFile @NotNull [] getContentSourceRoots() {
    return new com.intellij.openapi.vfs.VirtualFile[0];
  }

  public @NotNull ProjectFileIndex getFileIndex() {
    return myFileIndex;
  }

  /** The project's base folder, where it exists. */
  public VirtualFile @NotNull [] getContentRoots() {
    VirtualFile base = myProject.isDefault() ? null : myProject.getBaseDir();
    return base == null ? VirtualFile.EMPTY_ARRAY : new VirtualFile[]{base};
  }
}
