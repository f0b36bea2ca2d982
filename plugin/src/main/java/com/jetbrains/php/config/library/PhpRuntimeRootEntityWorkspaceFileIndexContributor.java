/*
 * Makes the roots of each PHP runtime extensions entity visible to the workspace file index as
 * external file sets, and answers whether a given file lies under one of them. The index calls
 * registerFileSets per entity, and every set registered this way carries the same private marker
 * data object. isUnderRuntimeRoot then asks the index for the file's set filtered by that marker
 * class, so sets registered by other contributors do not match.
 */
package com.jetbrains.php.config.library;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.workspace.storage.EntityStorage;
import com.intellij.platform.workspace.storage.url.VirtualFileUrl;
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileIndex;
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileIndexContributor;
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileKind;
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileSet;
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileSetData;
import com.intellij.workspaceModel.core.fileIndex.WorkspaceFileSetRegistrar;

import org.jetbrains.annotations.NotNull;

/**
 * Registers the roots of PHP runtime extension entities as external file sets in WorkspaceFileIndex.
 */
public final class PhpRuntimeRootEntityWorkspaceFileIndexContributor implements WorkspaceFileIndexContributor<PhpRuntimeExtensionsEntity> {
  /**
   * One shared marker instance is attached to every registered set; lookups match on its class,
   * not on this particular instance.
   */
  private static final WorkspaceFileSetData PHP_RUNTIME_ROOT_ENTITY_DATA = new Data();

  @Override
  public @NotNull Class<PhpRuntimeExtensionsEntity> getEntityClass() {
    return PhpRuntimeExtensionsEntity.class;
  }

  @Override
  public void registerFileSets(@NotNull PhpRuntimeExtensionsEntity entity,
                               @NotNull WorkspaceFileSetRegistrar registrar,
                               @NotNull EntityStorage storage) {
    // Each root becomes its own file set; an entity with no roots registers nothing.
    for (VirtualFileUrl root : entity.getRoots()) {
      registrar.registerFileSet(root, WorkspaceFileKind.EXTERNAL, entity, PHP_RUNTIME_ROOT_ENTITY_DATA);
    }
  }

  static boolean isUnderRuntimeRoot(@NotNull Project project, @NotNull VirtualFile file) {
    WorkspaceFileIndex workspaceFileIndex = WorkspaceFileIndex.getInstance(project);
    // The boolean flags are passed positionally to the index lookup, and the final class argument
    // restricts the result to sets whose custom data is a Data instance.
    WorkspaceFileSet fileSet = workspaceFileIndex.findFileSetWithCustomData(file,
                                                                            true,
                                                                            false,
                                                                            false,
                                                                            true,
                                                                            false,
                                                                            true,
                                                                            false,
                                                                            Data.class);
    // Non-null means the file sits inside a root registered by this contributor; any other file
    // set gives false.
    return fileSet != null;
  }

  // Marker data identifying file sets registered by this contributor
  private static class Data implements WorkspaceFileSetData {
  }
}
