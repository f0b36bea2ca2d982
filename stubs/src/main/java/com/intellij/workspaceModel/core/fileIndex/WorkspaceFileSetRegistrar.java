// Stand-in for the IDE platform's WorkspaceFileSetRegistrar: where a contributor registers the roots of an entity, and the
// folders under them that are excluded.
package com.intellij.workspaceModel.core.fileIndex;

import com.intellij.platform.workspace.storage.WorkspaceEntity;
import com.intellij.platform.workspace.storage.url.VirtualFileUrl;

public interface WorkspaceFileSetRegistrar {
  void registerFileSet(VirtualFileUrl root, WorkspaceFileKind kind, WorkspaceEntity entity, WorkspaceFileSetData customData);

  void registerExcludedRoot(VirtualFileUrl excludedRoot, WorkspaceEntity entity);
}
