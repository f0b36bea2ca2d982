// Stand-in for the IDE platform's WorkspaceFileIndexContributor: registers the file sets of one kind of workspace entity.
package com.intellij.workspaceModel.core.fileIndex;

import com.intellij.platform.workspace.storage.EntityStorage;
import com.intellij.platform.workspace.storage.WorkspaceEntity;

public interface WorkspaceFileIndexContributor<E extends WorkspaceEntity> {
  com.intellij.openapi.extensions.ExtensionPointName<WorkspaceFileIndexContributor<?>> EP_NAME =
    new com.intellij.openapi.extensions.ExtensionPointName<>("com.intellij.workspaceModel.fileIndexContributor");

  Class<E> getEntityClass();

  void registerFileSets(E entity, WorkspaceFileSetRegistrar registrar, EntityStorage storage);
}
