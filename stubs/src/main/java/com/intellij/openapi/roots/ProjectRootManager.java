// Stand-in for the IDE platform's ProjectRootManager: the roots of a project and their index. The project has one
// content root, its base folder (the folder the host opened); its source roots are those of its module.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class ProjectRootManager {
  private static final java.util.Map<Project, ProjectRootManager> ourManagers =
    java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());
  final Project myProject;
  private final ProjectFileIndex myFileIndex;

  protected ProjectRootManager(@NotNull Project project) {
    myProject = project;
    myFileIndex = new ProjectFileIndex(this);
  }

  public static @NotNull ProjectRootManager getInstance(@NotNull Project project) {
    return ourManagers.computeIfAbsent(project, com.intellij.workspaceModel.ide.impl.legacyBridge.project.ProjectRootManagerBridge::new);
  }

  /** The source roots (test ones too) of the project's modules. */
  public com.intellij.openapi.vfs.VirtualFile @NotNull [] getContentSourceRoots() {
    return java.util.Arrays.stream(com.intellij.openapi.module.ModuleManager.getInstance(myProject).getModules())
      .flatMap(module -> java.util.Arrays.stream(ModuleRootManager.getInstance(module).getSourceRoots(true)))
      .toArray(VirtualFile[]::new);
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
