// Stand-in for the IDE platform's WorkspaceFileSet: a root registered in the workspace file index, with its kind and data.
package com.intellij.workspaceModel.core.fileIndex;

import com.intellij.openapi.vfs.VirtualFile;

public interface WorkspaceFileSet {
  VirtualFile getRoot();

  WorkspaceFileKind getKind();
}
