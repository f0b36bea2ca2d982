/*
 * Resolves the per-project folder that holds command-line tool descriptions, so the base class can
 * read or create it. Default projects and a null project get no folder.
 */
package com.jetbrains.php.framework.data;

import com.intellij.openapi.components.impl.stores.IProjectStore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.project.ProjectKt;

import org.jetbrains.annotations.Nullable;

final class FrameworkProjectDataService extends FrameworkDataServiceBase {

  private final Project myProject;

  FrameworkProjectDataService(Project project) {
    myProject = project;
    initialize();
  }

  @Override
  protected @Nullable VirtualFile getDescriptionsDir(boolean createIfNotFound) {
    if (myProject != null && !myProject.isDefault()) {
      IProjectStore stateStore = ProjectKt.getStateStore(myProject);

      final String path;
      // Directory-based projects keep the folder as "commandlinetools" inside the store directory.
      // File-based ones use a hidden ".commandlinetools" next to the project base path. The first
      // branch converts separators, so both paths are written with forward slashes.
      if (ProjectKt.isDirectoryBased(myProject)) {
        path = FileUtil.toSystemIndependentName(stateStore.getDirectoryStorePath().resolve("commandlinetools").toString());
      } else {
        path = stateStore.getProjectBasePath() + "/.commandlinetools";
      }
      return getOrCreateChildDir(null, path, createIfNotFound);
    } else {
      return null;
    }
  }

  @Override
  protected boolean isProjectLevel() {
    return true;
  }
}
