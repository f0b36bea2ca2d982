package com.jetbrains.php.config.library;

import com.intellij.platform.workspace.storage.EntityStorage;
import com.intellij.platform.workspace.storage.url.VirtualFileUrl;
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileIndexContributor;
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileKind;
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileSetRegistrar;

import org.jetbrains.annotations.NotNull;

/**
 * Registers the include paths that PhpIncludePathManager keeps in the workspace model as external file sets in
 * WorkspaceFileIndex, so that their files are indexed as library files, and the excluded paths as excluded roots.
 */
public final class PhpIncludePathsWorkspaceFileIndexContributor implements WorkspaceFileIndexContributor<PhpIncludePathsEntity> {
  @Override
  public @NotNull Class<PhpIncludePathsEntity> getEntityClass() {
    return PhpIncludePathsEntity.class;
  }

  @Override
  public void registerFileSets(@NotNull PhpIncludePathsEntity entity,
                               @NotNull WorkspaceFileSetRegistrar registrar,
                               @NotNull EntityStorage storage) {
    for (VirtualFileUrl root : entity.getPaths()) {
      registrar.registerFileSet(root, WorkspaceFileKind.EXTERNAL, entity, null);
    }
    for (VirtualFileUrl excluded : entity.getExclude() != null ? entity.getExclude().getPaths() : java.util.List.<VirtualFileUrl>of()) {
      registrar.registerExcludedRoot(excluded, entity);
    }
  }
}
